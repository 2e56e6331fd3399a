// Stand-in for the Crashlytics kit (crash reporting, a service not to be had here).
package com.crashlytics.android;

public class Crashlytics {
}
