/*
 * Plain stand-in for the Facebook SDK's AppEventsLogger: the real activateApp reports the launch
 * to Facebook's servers, which no run here may reach, so it does nothing.
 */
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }
}
