package com.cydara.go;

/**
 * Callbacks of the SDK's asynchronous calls.
 */
public class AsyncTask {

    /** Receives a call's result, or its error, on the main thread. */
    public interface GoCallback<T> {

        void onSuccess(T response);

        void onError(Enum.Error error);
    }
}
