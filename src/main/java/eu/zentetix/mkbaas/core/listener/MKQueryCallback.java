package eu.zentetix.mkbaas.core.listener;

import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.mkbaas.core.MKError;
import eu.zentetix.mkbaas.core.MKQuery;

import java.util.ArrayList;

/**
 * Typed callback for a query's findAll: the result is the list of matching collections and the
 * caller is the query.
 */
public abstract class MKQueryCallback implements MKCallback {

    public abstract void onCompleted(ArrayList<MKCollection> result, MKError error, MKQuery caller);

    @Override
    @SuppressWarnings("unchecked")
    public void onCompleted(Object result, MKError error, Object caller) {
        onCompleted((ArrayList<MKCollection>) result, error, (MKQuery) caller);
    }
}
