package eu.zentetix.mkbaas.core.listener;

import eu.zentetix.mkbaas.core.MKError;

/**
 * Receives the outcome of an asynchronous SDK call: the result, or the error, and the object
 * that made the call.
 */
public interface MKCallback {
    void onCompleted(Object result, MKError error, Object caller);
}
