/*
 * Brings the app's launch activity to the front with the "lockPhone" extra set to true, finding
 * that activity through the package manager and reflection.
 */
package com.quadelia.trulinco.sdk.modules;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CommonFunctions {

    public static void lockPhone(Context context) {
        Class mainActivityClass = null;

        String myPackage = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(myPackage);
        // The class name comes from the launcher intent, so whichever activity the host app
        // declares as its entry point is the one started.
        String className = launchIntent.getComponent().getClassName();

        try {
            mainActivityClass = Class.forName(className);
            Intent mainActivityIntent = new Intent(context, mainActivityClass);
            mainActivityIntent.putExtra("lockPhone", true);
            // Needed because context may not be an Activity; starting an activity from a
            // non-Activity context without this flag throws.
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivityIntent);
        } catch (Exception e) {
            Log.e("RNPushNotification", "Class not found", e);
            return;
        }
    }
}
