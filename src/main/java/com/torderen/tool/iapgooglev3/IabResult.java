package com.torderen.tool.iapgooglev3;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and a
 * message (String), available through {@link #getMessage()}. You
 * can inquire whether a result is a success by calling {@link #isSuccess()}.
 */
public class IabResult {
    int mResponse;
    String mMessage;
    
    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message is replaced by the description of the response code alone.
        // Otherwise the message "x" becomes "x (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDescription(response);
        }
        else {
            mMessage = message + " (response: " + IabHelper.getResponseDescription(response) + ")";
        }
    }
    
    public boolean isSuccess() {
        // Only response code 0 counts as success.
        return mResponse == 0;
    }

    public String getMessage() {
        return mMessage;
    }
    
    @Override 
    public String toString() { return "IabResult: " + getMessage(); }
}
