package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.quadelia.trulinco.sdk.modules.AppConfigModule;
import com.quadelia.trulinco.sdk.modules.AzureNotificationModule;
import com.quadelia.trulinco.sdk.modules.CommonFunctions;
import com.quadelia.trulinco.sdk.modules.CommonModule;
import com.quadelia.trulinco.sdk.modules.CustomModulesPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does the React Native host's part (the JavaScript engine does not run here): builds a
 * ReactApplicationContext whose device events are printed, asks CustomModulesPackage for its
 * modules and calls their @ReactMethods as JavaScript would, with a Promise that prints.
 * Run: mvn -B -ntp test -Dtest=ReactHostExample -Dcalls='name:arg,arg|name...' (see README).
 * A call's arguments are split at "," (write "\," for a comma inside one). To add calls, put more
 * entries into {@link #calls}.
 * (robolectric.properties instruments the modules' package, so System.loadLibrary is a no-op.)
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {

    /** One call as JavaScript would make it: its text arguments and the Promise to settle. */
    public interface Call {
        void run(String[] args, Promise promise) throws Exception;
    }

    static final String DEFAULT_CALLS = "package|AppConfigModule.setValue:greeting,hello|AppConfigModule.getString:greeting"
            + "|AppConfigModule.getString:never-set|lockScreen:true|AppConfigModule.isPhoneLocked"
            + "|AppConfigModule.getPlayToken:bm9uY2UtMTIzNDU2Nzg5MA==|AppConfigModule.getPlayToken:abcde"
            + "|AppConfigModule.getApiKey|AzureNotificationModule.register:hub1,Endpoint=sb://ns.example/;"
            + "SharedAccessKeyName=Listen;SharedAccessKey=c2VjcmV0,device-token,42"
            + "|AzureNotificationModule.register:hub1,not a connection string,device-token,42"
            + "|CommonModule.getApiUrl:prod|CommonModule.setValue:greeting,hello|CommonFunctions.lockPhone";

    public final Map<String, Call> calls = new LinkedHashMap<>();
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public ReactApplicationContext context;
    /** What the last promise was resolved with, or the Throwable or message it was rejected with. */
    public Object result;

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        print("  event " + args[0] + ": " + args[1]);
                    }
                    return null;
                }));
            }
        };
        CustomModulesPackage reactPackage = new CustomModulesPackage();
        for (NativeModule module : reactPackage.createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        String registered = modules.keySet() + ", view managers: " + reactPackage.createViewManagers(context).size();
        modules.put("CommonModule", new CommonModule(context));  // not in the package: the host adds it
        AppConfigModule config = (AppConfigModule) modules.get("AppConfigModule");
        AzureNotificationModule hub = (AzureNotificationModule) modules.get("AzureNotificationModule");
        CommonModule common = (CommonModule) modules.get("CommonModule");

        calls.put("package", (a, p) -> p.resolve(registered));
        calls.put("lockScreen", (a, p) -> {  // host side: the device's keyguard shows or not
            shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(Boolean.parseBoolean(a[0]));
            p.resolve(a[0]);
        });
        calls.put("AppConfigModule.setValue", (a, p) -> config.setValue(a[0], a[1], p));
        calls.put("AppConfigModule.getString", (a, p) -> config.getString(a[0], p));
        calls.put("AppConfigModule.isPhoneLocked", (a, p) -> config.isPhoneLocked(p));
        calls.put("AppConfigModule.getPlayToken", (a, p) -> config.getPlayToken(a[0], p));
        calls.put("AppConfigModule.getApiKey", (a, p) -> config.getApiKey(p));
        calls.put("AppConfigModule.getApiUrl", (a, p) -> config.getApiUrl(p));
        calls.put("AppConfigModule.getAzureApiKey", (a, p) -> config.getAzureApiKey(p));
        calls.put("AppConfigModule.getAzureRegion", (a, p) -> config.getAzureRegion(p));
        calls.put("AppConfigModule.getBaseUrl", (a, p) -> config.getBaseUrl(p));
        calls.put("AppConfigModule.getGoogleApiKey", (a, p) -> config.getGoogleApiKey(p));
        calls.put("AppConfigModule.getLoginPath", (a, p) -> config.getLoginPath(p));
        calls.put("AppConfigModule.getRecaptchaKey", (a, p) -> config.getRecaptchaKey(p));
        calls.put("AppConfigModule.getSecuredKey", (a, p) -> config.getSecuredKey(p));
        calls.put("AzureNotificationModule.register", (a, p) -> hub.register(JavaOnlyMap.of(
                "hubName", a[0], "connectionString", a[1], "token", a[2], "userId", Integer.parseInt(a[3])), p));
        calls.put("CommonModule.getApiKey", (a, p) -> common.getApiKey(p));
        calls.put("CommonModule.getApiUrl", (a, p) -> common.getApiUrl(a[0], p));
        calls.put("CommonModule.getBaseUrl", (a, p) -> common.getBaseUrl(a[0], p));
        calls.put("CommonModule.setValue", (a, p) -> common.setValue(a[0], a[1], p));
        calls.put("CommonFunctions.lockPhone", (a, p) -> {  // native code's helper, no @ReactMethod
            CommonFunctions.lockPhone(context);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            p.resolve(started.getComponent().getClassName() + " lockPhone=" + started.getBooleanExtra("lockPhone", false));
        });
    }

    @Test
    public void run() throws Exception {
        for (String line : System.getProperty("calls", DEFAULT_CALLS).split("\\|")) {
            call(line);
        }
    }

    /** Runs "name" or "name:arg,arg", lets the main thread's queue run, and prints toasts shown. */
    public Object call(String line) throws Exception {
        print("> " + line);
        String[] nameArgs = line.trim().split(":", 2);
        Call call = calls.get(nameArgs[0]);
        if (call == null) {
            throw new IllegalArgumentException("Unknown call " + nameArgs[0] + "; known: " + calls.keySet());
        }
        int toasts = ShadowToast.shownToastCount();
        result = null;
        String[] args = nameArgs.length > 1 ? nameArgs[1].split("(?<!\\\\),", -1) : new String[0];
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].replace("\\,", ",");
        }
        call.run(args, promise());
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > toasts) {
            print("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        return result;
    }

    static void print(String text) {
        System.out.println(text);
    }

    Promise promise() {
        return new Promise() {
            public void resolve(Object value) {
                result = value;
                print("  resolved: " + value);
            }

            void rejected(String code, String message, Throwable e) {
                result = e != null ? e : message != null ? message : code;
                print("  rejected: " + (code != null ? code + " " : "") + (message != null ? message + " " : "") + (e != null ? e : ""));
            }

            public void reject(String code, String message) { rejected(code, message, null); }
            public void reject(String code, Throwable e) { rejected(code, null, e); }
            public void reject(String code, String message, Throwable e) { rejected(code, message, e); }
            public void reject(Throwable e) { rejected(null, null, e); }
            public void reject(Throwable e, WritableMap userInfo) { rejected(null, null, e); }
            public void reject(String code, WritableMap userInfo) { rejected(code, null, null); }
            public void reject(String code, Throwable e, WritableMap userInfo) { rejected(code, null, e); }
            public void reject(String code, String message, WritableMap userInfo) { rejected(code, message, null); }
            public void reject(String code, String message, Throwable e, WritableMap userInfo) { rejected(code, message, e); }
            public void reject(String message) { rejected(null, message, null); }
        };
    }
}
