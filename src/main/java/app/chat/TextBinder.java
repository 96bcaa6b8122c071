/*
 * Holds the answer map that an input message's holder fills and reads. It also offers a static
 * helper that turns plain message text into a spannable with tappable links. The map is stored by
 * reference and may be null until it is set.
 */
package app.chat;

import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.Hashtable;

/**
 * Puts a message's text into a TextView with its links made tappable, and keeps the answer that the
 * visitor is typing into an input message (one TextBinder per input message).
 */
public class TextBinder {

    /**
     * Null until setAnswer is called. Hashtable accepts no null keys or values.
     */
    private Hashtable<String, String> answer;

    public Hashtable<String, String> getAnswer() {
        return answer;
    }

    public void setAnswer(Hashtable<String, String> answer) {
        this.answer = answer;
    }

    /**
     * Web addresses, e-mail addresses and phone numbers become links. In a message on the left (from
     * the operator or bot) links keep the theme's link colour; in the visitor's own bubble they take
     * the text colour.
     */
    public static void bindText(TextView textView, String text, boolean isLeft) {
        // Null text becomes empty, so a message without text clears the view instead of failing.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        // addLinks returns false when nothing matched; in that case the movement method and link
        // colour are left as they were.
        if (Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            if (!isLeft) {
                textView.setLinkTextColor(textView.getCurrentTextColor());
            }
        }
        textView.setText(spannable);
    }
}
