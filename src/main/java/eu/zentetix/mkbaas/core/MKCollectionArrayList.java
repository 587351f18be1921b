/*
 * A list of records that can turn each element into an MKObject subclass by calling that record's
 * extractMKObject.
 */
package eu.zentetix.mkbaas.core;

import eu.zentetix.mkbaas.core.listener.MKCallback;

import java.util.ArrayList;

public class MKCollectionArrayList extends ArrayList<MKCollection> {

    /**
     * Gives one result per record, in list order; an empty list gives an empty result, and Z is
     * inferred at the call site.
     */
    public <Z extends MKObject> ArrayList<Z> extractAll(Class clazz){
        ArrayList<Z> result = new ArrayList<Z>();
        for(MKCollection collection : this){
            result.add(collection.extractMKObject(clazz));
        }
        return result;
    }



    public class SaveAll implements MKSyncAsyncInterface{
        @Override
        public MKCollectionArrayList doSynchronously() {
            return null;
        }

        @Override
        public void doAsynchronously(final MKCallback callback) {

        }
    }

    public class DeleteAll implements MKSyncAsyncInterface{
        @Override
        public MKCollectionArrayList doSynchronously() {
            return null;
        }

        @Override
        public void doAsynchronously(MKCallback callback) {

        }
    }
}
