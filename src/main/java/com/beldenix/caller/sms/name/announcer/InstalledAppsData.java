/*
 * One entry of the installed-apps list that GlobalApp holds and OnApplicationLoadReceiver delivers.
 */
package com.beldenix.caller.sms.name.announcer;

public class InstalledAppsData extends Base {
}
