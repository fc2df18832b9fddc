// Stand-in for com.bugsnag:bugsnag-android, an error-reporting service that no registry here
// serves: it keeps only the call the app makes and reports nothing.
package com.bugsnag.android;

import android.content.Context;

public class Bugsnag {
    public static void start(Context context) {
    }
}
