// Stand-in for com.bugsnag:bugsnag-android-performance, a monitoring service that no registry
// here serves: it keeps only the call the app makes and reports nothing.
package com.bugsnag.android.performance;

import android.content.Context;

public class BugsnagPerformance {
    public static void start(Context context) {
    }
}
