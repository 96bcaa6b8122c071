package com.google.android.play.core.integrity;

import android.content.Context;

/**
 * Stand-in for Google Play Integrity's IntegrityManagerFactory (the served client refuses to work
 * without the Play Store app): creates the local IntegrityManager below.
 */
public class IntegrityManagerFactory {

    public static IntegrityManager create(Context context) {
        return new IntegrityManager(context.getPackageName());
    }
}
