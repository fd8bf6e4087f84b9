/*
 * Callback run when a dialog is exited.
 */
package com.beldenix.caller.sms.name.announcer.customevent;

public interface DialogExitListener {
    void onExit();
}
