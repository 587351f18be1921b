package eu.zentetix.mkbaas.core.helper;

import android.support.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.mime.TypedInput;

/**
 * Rest interface definition
 */

public interface MKDefaultRestInterface {


    /**
     * Neither path nor filter is URL-encoded, so path can hold slashes and filter is appended
     * verbatim, e.g. path "items" and filter "?limit=5" give "/items?limit=5".
     */
    @GET("/{path}{filter}")
    void getRequestAsync(@Path(value = "path", encode = false)  @NonNull String path,
                         @Path(value = "filter", encode = false) String filter,
                         @NonNull Callback<JsonElement> cb);

    /**
     * Blocking form of getRequestAsync; must not run on the main thread.
     */
    @GET("/{path}{filter}")
    JsonElement getRequestSync(@Path(value = "path", encode = false)  @NonNull String path,
                               @Path(value = "filter", encode = false) String filter);


    /**
     * Counts every row under path; there is no filter here.
     */
    @GET("/{path}/count")
    JsonObject countSync(@Path(value = "path", encode = false)  @NonNull String path);

    /**
     * Same count as countSync, delivered through the callback.
     */
    @GET("/{path}/count")
    void countAsync(@Path(value = "path", encode = false)  @NonNull String path, Callback<JsonObject> cb);

    /**
     * The filter comes right after the path with no separator, so it must carry its own leading
     * "/" or "?".
     */
    @DELETE("/{path}{filter}")
    void deleteAsync(@Path(value = "path", encode = false)  @NonNull String path,
            @Path(value = "filter", encode = false)  @NonNull String filter,
            @NonNull Callback<JsonObject> cb);

    /**
     * Blocking form of deleteAsync.
     */
    @DELETE("/{path}{filter}")
    JsonElement deleteSync(@Path(value = "path", encode = false)  @NonNull String path,
                        @Path(value = "filter", encode = false)  @NonNull String filter);


    /***
     * Method to retrieve the total count of rows that a query returns if it wasn't limited.
     * @param path, path of the collection to count
     * @param filter , filtering criteria that will reduce the amount of request objects received
     * @param cb callback
     */
    @GET("/{path}/count{filter}")
    void getCountRequestAsync(@Path(value = "path", encode = false)  @NonNull String path,
                         @Path(value = "filter", encode = false) String filter,
                         @NonNull Callback<JsonElement> cb);

    /**
     * Blocking form of getCountRequestAsync; the filter follows "/count" directly.
     */
    @GET("/{path}/count{filter}")
    JsonElement getCountRequestSync(@Path(value = "path", encode = false)  @NonNull String path,
                               @Path(value = "filter", encode = false) String filter);

    /**
     * The body is sent as given, so its content type comes from the TypedInput.
     */
    @POST("/{path}")
    JsonObject postSync(@Path(value = "path", encode = false)  @NonNull String path, @NonNull @Body TypedInput input);

    /**
     * Async form of postSync.
     */
    @POST("/{path}")
    void postAsync(@Path(value = "path", encode = false)  @NonNull String path, @NonNull @Body TypedInput input, @NonNull Callback<JsonObject> cb);

    /**
     * Interface to perform a register of a new user.
     */
    @POST("/users")
    JsonElement registerSync(@NonNull @Body TypedInput body);

    /**
     * Async form of registerSync; the callback receives a JsonObject.
     */
    @POST("/users")
    void registerAsync(@NonNull @Body TypedInput body, Callback<JsonObject> cb);

    /**
     * Interface to perform a login with email and password.
     */
    @FormUrlEncoded
    @POST("/users/login")
    JsonElement loginSync(@Field("email") @NonNull String email, @Field("password") @NonNull String password);

    /**
     * Credentials go as form fields, not JSON.
     */
    @FormUrlEncoded
    @POST("/users/login")
    void loginAsync(@Field("email") @NonNull String email, @Field("password") @NonNull String password, Callback<JsonObject> cb);

    /**
     * Interface to perform a a request of password recovery
     *
     */
    @POST("/users/forgot")
    JsonElement forgotSync(@NonNull @Body TypedInput body);

    /**
     * Async form of forgotSync.
     */
    @POST("/users/forgot")
    void forgotAsync(@NonNull @Body TypedInput body, Callback<JsonObject> cb);

    /**
     * Interface to perform a get for the "/users/me" endpoint.
     */
    @GET("/users/me")
    JsonObject getMeSync();

    /**
     * Async form of getMeSync.
     */
    @GET("/users/me")
    void getMeAsync(Callback<JsonObject> cb);

    /***
     * Interface to perform the registerDevice service
     * @param body, request body describing the device to register
     * @param cb callback
     */
    @POST("/devices")
    void registerDevice(@NonNull @Body TypedInput body, @NonNull Callback<JSONObject> cb);

}
