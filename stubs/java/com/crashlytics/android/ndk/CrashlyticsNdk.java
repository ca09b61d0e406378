// Stand-in for the Crashlytics native crash kit: only passed to Fabric, it does nothing.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
