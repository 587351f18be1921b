/*
 * Retrofit declaration for uploading one file as a multipart POST to /files/{file_name}, in a
 * blocking form and a callback form.
 */
package eu.zentetix.mkbaas.core.helper;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedOutput;

/**
 * Rest interface definition
 */

public interface MKUploadRestInterface {

    /**
     * Blocks until the JSON reply arrives; the file is sent as the part named file.
     */
    @Multipart
    @POST("/files/{file_name}")
    JsonObject uploadFileSync(@Path("file_name") @NonNull String filename, @Part("file") @NonNull TypedOutput fileobject);

    /**
     * Returns at once; the reply or error is delivered to cb.
     */
    @Multipart
    @POST("/files/{file_name}")
    void uploadFileAsync(@Path("file_name") @NonNull String filename, @Part("file") @NonNull TypedOutput fileobject,
                         @NonNull Callback<JsonObject> cb);
}
