/*
 * Wraps an in-app billing response code and a message. The message is the code's description from
 * IabHelper, or the given text with that description appended in parentheses. A response of 0
 * counts as success and any other value as failure.
 */
package pl.telbelor.lang.helpers;

public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() {
        return mResponse;
    }
    public String getMessage() {
        return mMessage;
    }
    public boolean isSuccess() {
        return mResponse == 0;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "" + getMessage();
    }
}
