/*
 * Binds a chat message that carries an info record into a bubble with a title, an optional type
 * icon, an action link and a footer time. The constructor looks up each view once and sets fonts
 * and the action text's background. bind hides the icon group, sizes the container, banner and
 * title from the base class's bubble width, and then picks one of three displays from the info
 * type and value. showIcon is called only for a non-zero type, and it is what makes the icon group
 * visible again.
 */
package app.chat2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.ViewCompat;

import java.util.Arrays;

import app.config.ChatConfig;
import app.form.SalesIQChat;
import app.model.ChatMessage;
import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.support.ChatUtils;
import app.support.ColorUtils;
import app.support.LayoutDirectionUtils;
import app.shape.ShapeUtils;

public class InfoViewHolder extends BaseViewHolder {
    private ConstraintLayout container;
    private TextView titleText;
    private final ConstraintLayout bannerLayout;
    private TextView footerText;
    private final View iconFrame;
    private final Group iconGroup;
    private final ImageView iconView;
    private TextView actionText;
    
    public InfoViewHolder(View parentView, boolean isLeft) {
        super(parentView, isLeft);
        container = (ConstraintLayout)parentView.findViewById(IdRes.infoContainer);
        titleText = (TextView)parentView.findViewById(IdRes.infoTitle);
        titleText.setTypeface(ChatConfig.getRegularTypeface());
        iconFrame = parentView.findViewById(IdRes.infoIconFrame);
        iconGroup = parentView.findViewById(IdRes.infoIconGroup);
        iconView = (ImageView)parentView.findViewById(IdRes.infoIcon);
        bannerLayout = (ConstraintLayout)parentView.findViewById(IdRes.infoBannerLayout);
        actionText = (TextView)parentView.findViewById(IdRes.infoActionText);
        actionText.setTypeface(ChatConfig.getMediumTypeface());
        // The 12 dp corner size, converted to pixels, is used for both the x and y radius of each
        // rounded corner in the eight-value GradientDrawable radius array.
        float f = ChatConfig.dpToPx(12.0F);
        // Only the bottom corners are rounded
        float[] radii = new float[]{0.0F, 0.0F, 0.0F, 0.0F, f, f, f, f};
        ShapeUtils.setRoundedBackground(actionText, ColorUtils.getColor(actionText.getContext(), ColorRes.actionBackground), radii, true);
        footerText = (TextView)parentView.findViewById(IdRes.infoFooterText);
        footerText.setTypeface(ChatConfig.getRegularTypeface());
    }
    
    /**
     * Builds a new drawable for the icon frame on every call, so no two frames share an instance.
     * All eight radius values are 20 dp, which gives every corner the same x and y radius. The
     * drawable is filled with the icon frame colour and outlined with a 0.67 dp border.
     */
    private GradientDrawable createRoundedBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        float f = ChatConfig.dpToPx(20.0F);
        float[] radii = new float[8];
        java.util.Arrays.fill(radii, f);
        drawable.setCornerRadii(radii);
        drawable.setColor(ColorUtils.getColor(context, ColorRes.iconFrameBackground));
        drawable.setStroke(ChatConfig.dpToPx(0.67F), ColorUtils.getColor(context, ColorRes.borderColor));
        return drawable;
    }
    
    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);
        // The icon group is hidden first because only the typed branch below reveals it. Without
        // this, a holder last bound to a typed message would keep showing that message's icon.
        iconGroup.setVisibility(View.GONE);
        // All three width caps come from one base width. With a bubble max of 600 px at a density
        // where 20 dp is 60 px and 28 dp is 84 px, the container gets 660 px, the banner 600 px
        // and the title 516 px.
        container.setMaxWidth((getBubbleMaxWidth() + ChatConfig.dpToPx(20.0F)));
        bannerLayout.setMaxWidth(getBubbleMaxWidth());
        titleText.setMaxWidth(getBubbleMaxWidth() - ChatConfig.dpToPx(28.0F));
        // Type stays 0 and question stays null when the info record or its type is missing. That
        // sends the message to the no-value branch, which shows the action text.
        int type = 0;
        String question = null;
        if(message.getInfo() != null) {
            if(message.getInfo().getType() != null)
                type = message.getInfo().getType();
            question = message.getInfo().getValue();
        }
        // The listener is replaced on every bind so that it captures this bind's chat. It can only
        // fire while the action text is visible, which means the no-value branch.
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUtils.openInfoAction(actionText.getContext(), chat);
            }
        });
        Drawable icon = null;
        // Only types 1, 2 and 3 get a drawable. Any other non-zero type still takes the typed
        // branch below, with a null icon passed to showIcon.
        switch (type) {
            case 3:
                icon = actionText.getContext().getResources().getDrawable(DrawableRes.infoTypeThreeIcon);
                break;
            case 2:
                icon = actionText.getContext().getResources().getDrawable(DrawableRes.infoTypeTwoIcon);
                break;
            case 1:
                icon = actionText.getContext().getResources().getDrawable(DrawableRes.infoTypeOneIcon);
                break;
        }
        // Order of precedence: typed info, then a non-empty value, then no value. Only the last
        // case shows the action text.
        if(type != 0) {
            titleText.setText(ChatUtils.getInfoTitle(actionText.getContext(), type));
            showIcon(icon);
            actionText.setVisibility(View.GONE);
        } else if(question != null && question.length() > 0) {
            titleText.setText(ChatUtils.getInfoTextWithValue(chat, titleText.getContext()));
            actionText.setVisibility(View.GONE);
        } else {
            titleText.setText(ChatUtils.getInfoTextWithoutValue(chat, titleText.getContext()));
            actionText.setVisibility(View.VISIBLE);
        }
        // The footer always shows the message's time text, whichever branch ran above.
        footerText.setText(message.getTimeText());
    }
    
    /**
     * Shifts the icon and its frame by the same 18 dp, so the icon stays centred in the frame. The
     * shift is negative in left-to-right layouts and positive in right-to-left ones, which moves
     * both views toward the start edge either way. A new rounded background is assigned on each
     * call.
     */
    void showIcon(Drawable iconDrawable) {
        iconGroup.setVisibility(View.VISIBLE);
        if(LayoutDirectionUtils.isRtl()){
            iconView.setTranslationX(ChatConfig.dpToPx(18.0F));
            iconFrame.setTranslationX(ChatConfig.dpToPx(18.0F));
        }else{
            iconView.setTranslationX(-ChatConfig.dpToPx(18.0F));
            iconFrame.setTranslationX(-ChatConfig.dpToPx(18.0F));
        }
        iconView.setImageDrawable(iconDrawable);
        iconView.setVisibility(View.VISIBLE);
        ViewCompat.setBackground(iconFrame, createRoundedBackground(iconFrame.getContext()));
    }
}
