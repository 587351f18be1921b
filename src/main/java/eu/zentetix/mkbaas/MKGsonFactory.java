package eu.zentetix.mkbaas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Builds the Gson the SDK uses to turn fields, filters and replies into JSON and back.
 */
public class MKGsonFactory {

    public static Gson newGsonInstance() {
        return new GsonBuilder().create();
    }
}
