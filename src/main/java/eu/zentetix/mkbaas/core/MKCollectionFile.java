package eu.zentetix.mkbaas.core;

import android.os.AsyncTask;

import com.google.gson.JsonObject;

import eu.zentetix.mkbaas.core.listener.MKCallback;
import eu.zentetix.mkbaas.core.listener.MKQueryCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedOutput;

/**
 * Rappresenta un file contenuto nella collection "files".
 */
public class MKCollectionFile extends MKCollection {

    public static final String FILES_COLLECTION_NAME = "files";
    public static final String FIELD__FILE_LOCATION = "location";
    public static final String FIELD__FILE_SIZE = "size";
    public static final String FIELD__FILE_NAME = "name";
    public static final String FIELD__REMOTE_FILE_NAME = "file";

    public MKCollectionFile() {
        super(FILES_COLLECTION_NAME);
    }

    /**
     * Copies the fields of a generic collection into a new file-typed instance so the typed
     * getters (location, size, name) can read them.
     */
    static MKCollectionFile fromMKCollection(MKCollection pMKCollection) {
        MKCollectionFile MKCollectionFile = new MKCollectionFile();
        MKCollectionFile.setFieldsMap(pMKCollection.getOriginalFieldsMap());
        return MKCollectionFile;
    }

    /**
     * Looks up the file record whose "file" field equals the id the upload service returned. If
     * the query finds nothing, get(0) throws IndexOutOfBoundsException rather than returning null.
     */
    private static MKCollectionFile getCollectionFileFromS3IdSync(String mId) {
        MKQuery query = new MKQuery(FILES_COLLECTION_NAME);
        query.whereKeyEqualTo(FIELD__REMOTE_FILE_NAME, mId);
        ArrayList<MKCollection> MKCollectionFiles = query.findAll().doSynchronously();
        return fromMKCollection(MKCollectionFiles.get(0));
    }

    /**
     * Runs the same lookup without blocking. The listener receives the raw result list and must
     * handle an empty list itself.
     */
    private static  void getCollectionFileFromS3IdAsync(String mId, MKQueryCallback pResultListener) {
        MKQuery query = new MKQuery(FILES_COLLECTION_NAME);
        query.whereKeyEqualTo(FIELD__REMOTE_FILE_NAME, mId);
        query.findAll().doAsynchronously(pResultListener);
    }

    /**
     * Object di tipo {@link eu.zentetix.mkbaas.core.MKCollectionFile.Upload} il quale ci permette di
     * uploadare il file nel server.
     * Si utilizza creadolo, in modo sincrono o asincrono utilizzando
     * {@link eu.zentetix.mkbaas.core.MKCollectionFile.Upload#doAsynchronously(MKCallback)}
     * ({@link eu.zentetix.mkbaas.core.MKCollectionFile.Upload#doSynchronously()})}
     *
     * @param pFileName nome del file
     * @param inputStream oggetto di tipo {@link java.io.InputStream} da cui prendere i dati da uploadare
     * @return oggetto di tipo {@link MKCollectionFile.Upload}
     */
    public Upload upload(String pFileName, InputStream inputStream) {
        return new Upload(pFileName, inputStream);
    }

    /**
     * The download URL is taken from the "location" field. If that field is absent, the URL is
     * null and the download yields a null stream or error.
     */
    public Download download() {
        return new Download(this.getLocation());
    }

    /**
     * Ritorna la location del file
     */
    public String getLocation() {
        return this.getAsString(FIELD__FILE_LOCATION);
    }

    /**
     * Ritorna la grandezza del file
     */
    public int getSize() {
        return this.getAsInt(FIELD__FILE_SIZE);
    }

    /**
     * Ritorna il name del file
     */
    public String getFileName() {
        return this.getAsString(FIELD__FILE_NAME);
    }

    public String getRemoteFileName() {
        return this.getAsString(FIELD__REMOTE_FILE_NAME);
    }

    /**
     * Classe utilizzata per uploadare un file e ottenere il relativo {@link MKCollectionFile}
     */
    public static class Upload implements MKSyncAsyncInterface {
        private String fileName;
        private InputStream inputStream;

        /**
         * @param pFileName nome del file
         * @param inputStream oggetto di tipo {@link java.io.InputStream} da cui prendere i dati da uploadare
         */
        public Upload(String pFileName, InputStream inputStream) {
            this.fileName = pFileName;
            this.inputStream = inputStream;
        }

        @Override
        public MKCollectionFile doSynchronously() {
            MKFileTypedOutput mkFileTypedOutput = new MKFileTypedOutput(this.fileName, this.inputStream);
            JsonObject uploadFiles = MKAppInstance.sharedInstance().getUploadRestService().uploadFileSync(this.fileName, mkFileTypedOutput);
            // The upload response must carry an "id" member. Without it, get returns null and
            // getAsString throws NullPointerException.
            String mId = uploadFiles.get("id").getAsString();
            // Upload and lookup happen in two requests. The returned object comes from the second
            // one, not from the upload response.
            return getCollectionFileFromS3IdSync(mId);
        }

        @Override
        public void doAsynchronously(final MKCallback pCallback) {
            MKFileTypedOutput mkFileTypedOutput = new MKFileTypedOutput(this.fileName, this.inputStream);
            MKAppInstance.sharedInstance().getUploadRestService().uploadFileAsync(this.fileName, mkFileTypedOutput, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    // With no callback, the follow-up lookup is skipped entirely, so the upload
                    // still happens but nothing is fetched.
                    if (pCallback != null) {
                        String mId = jsonObject.get("id").getAsString();
                        getCollectionFileFromS3IdAsync(mId, new MKQueryCallback() {
                            @Override
                            public void onCompleted(ArrayList<MKCollection> result, MKError error, MKQuery caller) {
                                // A failed lookup, or one that finds no record, reaches the caller
                                // as an MKError with no file.
                                if (result == null || result.isEmpty())
                                    pCallback.onCompleted(null, error != null ? error : new MKError("No file record for " + mId), this);
                                else
                                    pCallback.onCompleted(fromMKCollection(result.get(0)), error, this);
                            }
                        });
                    }

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    android.util.Log.i("mia", "error: " + (retrofitError.getCause() != null ? retrofitError.getCause().getClass() : null));
                    if (pCallback != null)
                        pCallback.onCompleted(null, new MKError(retrofitError.getMessage()), this);
                }
            });
        }
    }
    public static class Download implements MKSyncAsyncInterface {
        private String url;

        /**
         * @param url path da cui scaricare il file
         */
        public Download(String url) {
            this.url = url;
        }

        @Override
        public InputStream doSynchronously() {
            // This runs the network call on the caller's thread. On Android's main thread that is
            // rejected, so use doAsynchronously there.
            return download(this.url);
        }

        @Override
        public void doAsynchronously(final MKCallback pCallback) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    InputStream inputStream;
                    try {
                        inputStream = download(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        pCallback.onCompleted(null, new MKError(e.getMessage()), null);
                        return null;
                    }
                    // The callback runs on the background thread, not the UI thread, once: an
                    // exception it throws is its own. The receiver owns the stream and must close it.
                    if (inputStream != null)
                        pCallback.onCompleted(inputStream, null, null);
                    else
                        pCallback.onCompleted(null, new MKError("InputStream is null"), null);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * fa il download del file alla url
         * @param url url del file
         * @return InputStream del file
         */
        private InputStream download(String url) {
            // All errors are swallowed and turned into a null return. HTTP error statuses also end
            // up here, because getInputStream throws for them.
            InputStream inputStream = null;
            try {
                URL fileUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
                connection.setRequestMethod("GET");
                inputStream = connection.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return inputStream;
        }
    }

    private static class MKFileTypedOutput implements TypedOutput {

        private String fileName;
        private InputStream inputStream;

        public MKFileTypedOutput(String fileName, InputStream inputStream) {
            this.fileName = fileName;
            this.inputStream = inputStream;
        }

        @Override
        public String fileName() {
            return this.fileName;
        }

        @Override
        public String mimeType() {
            return "application/octet-stream";
        }

        @Override
        public long length() {
            // available() may be smaller than the total stream size, so the length is reported
            // unknown (-1) and the body is sent chunked.
            return -1;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // Copies the stream in 1024-byte chunks until end of stream. The source stream is
            // never closed here, so closing it is left to its owner.
            byte[] bytes = new byte[1024];
            int nRead;
            while ((nRead = this.inputStream.read(bytes)) != -1) {
                out.write(bytes, 0, nRead);
            }
        }

    }
}
