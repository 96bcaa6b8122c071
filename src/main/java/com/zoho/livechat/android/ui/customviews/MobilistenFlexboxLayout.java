/*
 * Adds nothing to FlowLayout: it has the same constructor and wraps its children the same way, so
 * its layout rules live in FlowLayout.
 */
package com.zoho.livechat.android.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A row of a message's parts (link, file name, action buttons) that wraps like a flex-wrap row.
 */
public class MobilistenFlexboxLayout extends FlowLayout {

    public MobilistenFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
