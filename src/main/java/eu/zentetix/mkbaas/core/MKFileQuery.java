/*
 * Queries the files collection and wraps each record it returns as an MKCollectionFile.
 * FindAllFiles is an inner class bound to its query: it runs that query's findAll synchronously
 * and converts the results. doAsynchronously does the same work on AsyncTask's thread pool.
 */
package eu.zentetix.mkbaas.core;

import android.os.AsyncTask;

import eu.zentetix.mkbaas.core.listener.MKCallback;

import java.util.ArrayList;

/**
 * Query on the "files" collection whose results are returned as {@link MKCollectionFile} instances.
 */
public class MKFileQuery extends MKQuery {

    public MKFileQuery() {
        super("files");
    }

    MKFileQuery(MKAppInstance pAppInstance) {
        super("files", pAppInstance);
    }

    public FindAllFiles findAllFiles() {
        return new FindAllFiles();
    }

    /**
     * Not static, so it runs with the enclosing query's conditions through findAll.
     */
    public class FindAllFiles implements MKSyncAsyncInterface {

        @Override
        public ArrayList<MKCollectionFile> doSynchronously() {
            return getFiles();
        }

        @Override
        public void doAsynchronously(final MKCallback pCallback) {

            // THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks instead of
            // waiting in the default serial queue.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ArrayList<MKCollectionFile> files;
                    try {
                        files = getFiles();
                    } catch (Exception e) {
                        if (pCallback != null)
                            pCallback.onCompleted(null, new MKError(e.getMessage()), null);
                        return null;
                    }
                    // The callback runs on the background thread, once. Exceptions from getFiles
                    // become an MKError with a null result; one the callback throws is its own.
                    if (pCallback != null)
                        pCallback.onCompleted(files, null, null);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Converts each record with fromMKCollection, which copies the record's original fields
         * map into a new MKCollectionFile, keeping the order of the query results.
         */
        ArrayList<MKCollectionFile> getFiles() {
            ArrayList<MKCollectionFile> filesList = new ArrayList<>();

            MKCollectionArrayList mkCollections = findAll().doSynchronously();
            for (MKCollection mkCollection : mkCollections)
                filesList.add(MKCollectionFile.fromMKCollection(mkCollection));

            return filesList;
        }
    }
}
