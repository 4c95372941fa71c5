/*
 * Callback whose success carries a result of type T.
 */
package uk.co.telletor.EHReader.utils;

public interface SuccessErrorCallbackWithResult<T> {
    public void onSuccess(T result);
    public void onError(Exception ex);
}
