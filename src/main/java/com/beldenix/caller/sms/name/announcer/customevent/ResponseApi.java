/*
 * Callbacks for a request's outcome: no network, success text, or error text.
 */
package com.beldenix.caller.sms.name.announcer.customevent;

public interface ResponseApi {
    void onNetworkNotAvailable();
    void onResponse(String response);
    void onFailed(String error);
}
