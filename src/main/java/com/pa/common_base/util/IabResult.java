package com.pa.common_base.util;

/**
 * The result of an in-app billing call: its response code and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The response code is appended to the message, e.g. "getBuyIntent (response: 7)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    /**
     * Only response 0 counts as success.
     */
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
}
