/*
 * Checks under Robolectric that Timber lines reach logcat through TrulincoDefaultLogHandler under
 * the TrulincoSDK tag, with a throwable appended to its message. It also checks that
 * RecaptchaActivity inflates a layout whose root is a FrameLayout.
 */
package com.quadelia.trulinco.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.widget.FrameLayout;

import com.quadelia.trulinco.sdk.log.TrulincoDefaultLogHandler;
import com.quadelia.trulinco.sdk.modules.RecaptchaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {
    /**
     * Planted trees stay in Timber's global forest between tests, so each test uproots them.
     */
    @After
    public void uprootTrees() {
        Timber.uprootAll();
    }

    @Test
    public void timberLinesReachLogcatUnderTheSdkTag() {
        Timber.plant(new TrulincoDefaultLogHandler());
        Timber.i("plain line");
        Timber.w(new IllegalStateException("broken"), "with throwable");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TrulincoSDK");
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("plain line", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        // The warning's text is the message, a newline, then the exception's string form.
        assertTrue(logs.get(1).msg.startsWith("with throwable\njava.lang.IllegalStateException: broken"));
    }

    @Test
    public void recaptchaActivityShowsItsLayout() {
        RecaptchaActivity activity = Robolectric.buildActivity(RecaptchaActivity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The content frame holds exactly one child, the inflated layout's root.
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }
}
