/*
 * Shows or hides an activity's system bars through the compat insets controller, so one call
 * covers the supported API levels. A null activity is ignored.
 */
package util

import android.app.Activity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object ScreenUtils {
    /** Shows or hides the status and navigation bars of the activity's window. */
    @JvmStatic
    fun setSystemUiVisible(activity: Activity?, visible: Boolean) {
        val window = activity?.window ?: return
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (visible) {
            controller.show(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
