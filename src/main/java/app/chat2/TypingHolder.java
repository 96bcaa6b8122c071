/*
 * Shows a typing indicator of three dots that pulse in turn. bind builds one AnimatorSet from
 * three sub-sets, each scaling one dot from 1.0 to 1.6 and back. The sub-sets start 0, 250 and 500
 * ms apart. The whole set restarts each time it ends, so the pulse loops. stopAnimation breaks
 * that loop and puts the dots back to normal size.
 */
package app.chat2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import app.res.IdRes;
import app.res.StringRes;

import app.form.SalesIQChat;

import app.model.ChatMessage;

import app.support.ColorUtils;

public class TypingHolder extends BaseViewHolder {

    private View firstDot;
    private View secondDot;
    private View thirdDot;
    private TextView hintView;

    private AnimatorSet animatorSet;

    public TypingHolder(View itemView, boolean isLeft) {
        super(itemView, isLeft);

        firstDot = itemView.findViewById(IdRes.view_dot_1);
        secondDot = itemView.findViewById(IdRes.view_dot_2);
        thirdDot = itemView.findViewById(IdRes.view_dot_3);

        GradientDrawable gradientDrawable = ColorUtils.createBackground(1, ColorUtils.getAttrColor(firstDot.getContext(), android.R.attr.textColorTertiary));
        firstDot.setBackground(gradientDrawable);
        secondDot.setBackground(gradientDrawable);
        thirdDot.setBackground(gradientDrawable);

        // The hint is looked up and set only when getThemeMode returns 1. Otherwise hintView stays
        // null, so no other code may use it in that case.
        if(ColorUtils.getThemeMode(firstDot.getContext()) == 1) {
            hintView = itemView.findViewById(IdRes.txt_hint);
            String hint = hintView.getContext().getResources().getString(StringRes.sc_neo_typing_hint);
            // Upper-cases only the first character, so "typing" becomes "Typing". The string must
            // be non-empty for substring(0, 1).
            hint = hint.substring(0, 1).toUpperCase() + hint.substring(1);
            hintView.setText(hint);
        }
    }


    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);
        // A set still running from an earlier bind is stopped first. Otherwise its end listener
        // would keep restarting the old set alongside the new one.
        if(animatorSet != null && animatorSet.isRunning()) {
            stopAnimation();
        }
        ObjectAnimator scaleFirstX = ObjectAnimator.ofFloat(firstDot, "scaleX", 1.0f, 1.6f, 1.0f);
        ObjectAnimator scaleFirstY = ObjectAnimator.ofFloat(firstDot, "scaleY", 1.0f, 1.6f, 1.0f);
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(scaleFirstX, scaleFirstY);

        ObjectAnimator scaleSecondX = ObjectAnimator.ofFloat(secondDot, "scaleX", 1.0f, 1.6f, 1.0f);
        ObjectAnimator scaleSecondY = ObjectAnimator.ofFloat(secondDot, "scaleY", 1.0f, 1.6f, 1.0f);
        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.playTogether(scaleSecondX, scaleSecondY);
        animatorSet2.setStartDelay(250);

        ObjectAnimator scaleThirdX = ObjectAnimator.ofFloat(thirdDot, "scaleX", 1.0f, 1.6f, 1.0f);
        ObjectAnimator scaleThirdY = ObjectAnimator.ofFloat(thirdDot, "scaleY", 1.0f, 1.6f, 1.0f);
        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.playTogether(scaleThirdX, scaleThirdY);
        animatorSet3.setStartDelay(500);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorSet1, animatorSet2, animatorSet3);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The 500 ms duration goes to every child animation, while the start delays stay. The
        // third dot therefore finishes at 1000 ms, and the set's end, which restarts everything,
        // comes then.
        animatorSet.setDuration(500);

        // restart when finished so the dots keep pulsing
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.start();

    }

    /**
     * Needs bind to have run at least once, because animatorSet is null before that.
     */
    public void  stopAnimation() {
        // cancel() also ends the set, and the end listener would start it again
        animatorSet.removeAllListeners();
        animatorSet.cancel();
        // The scales are reset because cancel leaves each dot at whatever size it had reached
        // mid-pulse.
        firstDot.setScaleX(1.0f);
        firstDot.setScaleY(1.0f);
        secondDot.setScaleX(1.0f);
        secondDot.setScaleY(1.0f);
        thirdDot.setScaleX(1.0f);
        thirdDot.setScaleY(1.0f);
    }
}
