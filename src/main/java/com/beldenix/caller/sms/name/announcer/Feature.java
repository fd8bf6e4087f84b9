/*
 * Four constants, SMS, CALL, NOTIFICATION and TEST, with no extra state.
 */
package com.beldenix.caller.sms.name.announcer;

public enum Feature {
    SMS, CALL, NOTIFICATION, TEST
}
