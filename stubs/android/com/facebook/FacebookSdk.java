/*
 * Plain stand-in for the Facebook SDK's FacebookSdk: the real sdkInitialize sends requests to
 * Facebook's servers, which no run here may reach, so it does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
