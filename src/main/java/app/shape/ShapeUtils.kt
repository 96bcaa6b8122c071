/*
 * Builds backgrounds in code from a fill colour and sets them on a view, replacing whatever
 * background it had. There are three kinds: a flat ColorDrawable; a GradientDrawable with a 1 dp
 * outline and 4 dp corners; and a GradientDrawable with its eight corner radii given one by one.
 * applyRoundedBackground and setRoundedBackground both end in applyCornerRadii without a stroke.
 * Sizes in dp go through ChatConfig.dpToPx.
 */
package app.shape

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import app.config.ChatConfig

/**
 * Backgrounds drawn in code for the SDK's views.
 */
object ShapeUtils {

    /**
     * A plain background of the colour; with bg_alpha, a fill of bg_alpha outlined in the colour.
     */
    @JvmStatic
    @JvmOverloads
    fun applyBackground(view: View, color: Int, bg_alpha: Int? = null) {
        // With no second colour the view gets a flat fill with square corners and no outline.
        if (bg_alpha == null) {
            view.background = ColorDrawable(color)
        } else {
            view.background = GradientDrawable().apply {
                // bg_alpha is used directly as the fill colour, while color becomes the outline.
                setColor(bg_alpha)
                setStroke(ChatConfig.dpToPx(1f), color)
                // dpToPx returns an Int here, and cornerRadius needs a Float, hence the
                // conversion.
                cornerRadius = ChatConfig.dpToPx(4f).toFloat()
            }
        }
    }

    /**
     * A fill with the 8 corner radii of GradientDrawable.setCornerRadii.
     */
    @JvmStatic
    fun applyRoundedBackground(view: View, color: Int, radii: FloatArray) =
        applyCornerRadii(view, radii, null, color)

    /**
     * The same fill, as the info message's action asks for it (its last argument is true there and
     * changes nothing).
     */
    @JvmStatic
    fun setRoundedBackground(view: View, color: Int, radii: FloatArray, @Suppress("UNUSED_PARAMETER") rounded: Boolean) =
        applyRoundedBackground(view, color, radii)

    /**
     * A fill with the 8 corner radii, outlined in strokeColor when one is given.
     */
    @JvmStatic
    fun applyCornerRadii(view: View, radii: FloatArray, strokeColor: Int?, color: Int) {
        view.background = GradientDrawable().apply {
            setColor(color)
            // GradientDrawable reads the array as x and y radius pairs for the top-left,
            // top-right, bottom-right and bottom-left corners, so it needs eight values.
            cornerRadii = radii
            if (strokeColor != null) {
                setStroke(ChatConfig.dpToPx(1f), strokeColor)
            }
        }
    }
}
