/*
 * Callback for an operation with no result: success or exception.
 */
package uk.co.telletor.EHReader.utils;

public interface SuccessErrorCallback {
    public void onSuccess();
    public void onError(Exception ex);
}
