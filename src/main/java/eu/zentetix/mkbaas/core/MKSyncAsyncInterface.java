/*
 * Runs one operation, returning its result or passing it to a callback.
 */
package eu.zentetix.mkbaas.core;

import eu.zentetix.mkbaas.core.listener.MKCallback;

public interface MKSyncAsyncInterface<T> {
    T doSynchronously();
    void doAsynchronously(MKCallback callback);
}
