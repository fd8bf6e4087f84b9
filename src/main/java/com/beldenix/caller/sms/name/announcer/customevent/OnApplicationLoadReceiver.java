/*
 * Callback that delivers the list of installed apps once loading finishes.
 */
package com.beldenix.caller.sms.name.announcer.customevent;

import com.beldenix.caller.sms.name.announcer.InstalledAppsData;

import java.util.ArrayList;

public interface OnApplicationLoadReceiver {
    void onApplicationLoad(ArrayList<InstalledAppsData> installedApps);
}
