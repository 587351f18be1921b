package eu.zentetix.mkbaas.core;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Request helpers shared by the REST calls.
 */
class MKNetworkUtils {

    /**
     * URL-escapes the JSON text of the object, to be sent right after the '?' of a request URL.
     */
    static String encode(JsonObject jsonObject) {
        try {
            return URLEncoder.encode(jsonObject.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static TypedInput createRawBodyFromJson(@NonNull String stringBody) {
        TypedByteArray body = null;
        try {
            // If UTF-8 were unsupported this method would return null and the body would be
            // missing.
            body = new TypedByteArray("application/json", stringBody.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return body;
    }
}
