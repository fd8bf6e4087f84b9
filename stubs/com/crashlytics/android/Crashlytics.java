/*
 * Stand-in for Fabric with Crashlytics crash reporting, which is not served here: it reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
