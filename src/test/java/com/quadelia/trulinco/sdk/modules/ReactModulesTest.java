/*
 * Checks the modules as JavaScript would reach them, by sending text calls through
 * ReactHostExample and reading back what each promise settled with. setUp builds a fresh host
 * before every test, so modules, stored call results and the keyguard state do not carry over from
 * one test to the next. A rejected promise comes back as its Throwable, or else as its message or
 * code, which is why a test can check a result's type. Toast checks read Robolectric's record of
 * the latest toast shown.
 */
package com.quadelia.trulinco.sdk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import example.ReactHostExample;

/** The modules' jobs, called through the host example as JavaScript would call them. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {

    /**
     * The connection string has an endpoint, a key name and a key; the malformed one used later
     * has only the endpoint.
     */
    private static final String CONNECTION = "Endpoint=sb://ns.example/;SharedAccessKeyName=Listen;SharedAccessKey=a2V5";
    private final ReactHostExample host = new ReactHostExample();

    @Before
    public void setUp() {
        host.setUp();
    }

    @Test
    public void packageRegistersEightNamedModulesAndNoViews() throws Exception {
        assertEquals("[AzureSpeechToTextModule, AzureNotificationModule, AppStateModule, CallkeepHelperModule, "
                + "CallNotificationModule, NotificationModule, RecaptchaModule, AppConfigModule], view managers: 0",
                host.call("package"));
    }

    @Test
    public void setValueIsReadBackAndUnsetKeyIsNull() throws Exception {
        assertEquals(true, host.call("AppConfigModule.setValue:lang,de"));
        assertEquals("de", host.call("AppConfigModule.getString:lang"));
        // A key that was never set settles with null rather than rejecting.
        assertNull(host.call("AppConfigModule.getString:other"));
    }

    @Test
    public void isPhoneLockedFollowsKeyguard() throws Exception {
        // The keyguard starts unlocked; the host's lockScreen call switches the shadow keyguard
        // into restricted input mode.
        assertEquals(false, host.call("AppConfigModule.isPhoneLocked"));
        host.call("lockScreen:true");
        assertEquals(true, host.call("AppConfigModule.isPhoneLocked"));
    }

    @Test
    public void playTokenCarriesUrlSafeNonceAndBadNonceRejects() throws Exception {
        // The nonce is standard Base64, and the token's first dot-separated part decodes as
        // URL-safe Base64.
        String token = (String) host.call("AppConfigModule.getPlayToken:+/+/abc=");
        String payload = new String(Base64.decode(token.split("\\.")[0], Base64.URL_SAFE));
        // "+/+/abc=" must appear as "-_-_abc": '+' becomes '-', '/' becomes '_', and the '='
        // padding is dropped.
        assertTrue(payload, payload.contains("\"nonce\":\"-_-_abc\""));
        // The host stores a rejection's Throwable as the result, so the five-character nonce is
        // shown to reject with an IllegalArgumentException.
        assertTrue(host.call("AppConfigModule.getPlayToken:abcde") instanceof IllegalArgumentException);
    }

    @Test
    public void keyGettersLoadWithoutKeysLibrary() throws Exception {
        assertNull(host.call("AppConfigModule.getApiKey"));
        assertNull(host.call("AppConfigModule.getSecuredKey"));
    }

    @Test
    public void registerResolvesIdOrFalseOnMalformedConnection() throws Exception {
        Object id = host.call("AzureNotificationModule.register:hub,"+ CONNECTION + ",handle,7");
        // A successful registration resolves with a 32-character id and shows a toast.
        assertEquals(32, ((String) id).length());
        assertEquals("Registered", ShadowToast.getTextOfLatestToast());
        // Without the key name and key, registration resolves false rather than rejecting, and
        // shows a different toast.
        assertEquals(false, host.call("AzureNotificationModule.register:hub,Endpoint=sb://ns.example/,handle,7"));
        assertEquals("Error Register", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commonModuleAnswersFixedValues() throws Exception {
        // CommonModule is added by the host rather than by the package, and the test expects these
        // fixed answers whatever the argument.
        assertEquals("", host.call("CommonModule.getBaseUrl:prod"));
        assertEquals(true, host.call("CommonModule.setValue:a,b"));
    }

    @Test
    public void lockPhoneRestartsLauncherWithExtra() throws Exception {
        // lockPhone has no promise; the host reports the class of the activity it started and that
        // activity's lockPhone extra.
        assertEquals("com.zoho.livechat.android.ui.activities.SalesIQActivity lockPhone=true",
                host.call("CommonFunctions.lockPhone"));
    }
}
