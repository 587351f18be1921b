package eu.zentetix.mkbaas.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.zentetix.mkbaas.core.listener.MKQueryCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Helper class to manage push notifications registration to MKBaas.
 */
class MKPushHelper {

    /**
     * Keys in the SDK private preferences; the stored ID is reused only while the saved version
     * matches the running versionCode.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Gets the current app version.
     *
     * @param context
     * @return The app version.
     */
    private static int getAppVersion(Context context) {
        try {
            // Flags 0 request no extra package data, only versionCode is read.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is queried, so this is not expected to fire; it is
            // rethrown unchecked so callers need no handling.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously and sends it to MKBaas.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public void init(final Context context, final String senderId, final JsonObject extraParams) {
        // Without Play Services nothing happens: no registration, no backend call, no callback.
        if (checkPlayServices(context)) {

            final String regId = getRegistrationId(context);

            // getRegistrationId returns "" (not null) for missing or stale IDs, so the length test
            // is the one that decides.
            if (regId != null && regId.length() != 0) {
                MKQuery q = new MKQuery("devices");
                JsonObject infoJsonObject = new JsonObject();
                infoJsonObject.addProperty("gcmRegistrationId", getRegistrationId(context));
                // Asks the backend whether a device with this registration ID already exists, so a
                // valid stored ID is not registered twice.
                q.whereKeyEqualTo("info", infoJsonObject);
                q.findAll().doAsynchronously(new MKQueryCallback() {
                    @Override
                    public void onCompleted(ArrayList<MKCollection> result, MKError error, MKQuery callerQuery) {
                        if (error == null) {
                            // A registration is sent only when the lookup succeeded and found
                            // nothing; on a query error no retry is made.
                            if (result.size() == 0) {
                                sendRegistrationIdToBackend(getRegistrationId(context), extraParams);
                            }
                        }
                    }
                });
            } else {
                registerInBackground(context, senderId, extraParams);
            }
        }
    }

    /**
     * Same as the three-argument init with no extra fields.
     */
    public void init(final Context context, final String senderId){
        init(context,senderId,null);
    }

    /**
     * Checks whether the Google Play Services APK is available on the device.
     */
    private boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        // Registration data lives in the SDK's private preferences, not the passed context's
        // preferences.
        MKAppInstance instance = MKAppInstance.sharedInstance();
        SharedPreferences prefs = instance.getSDKPrivatePreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("PUSH - Registration not found.");
            return "";
        }
        // A stored registration ID is discarded when the app version has changed.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("PUSH - App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground(final Context context, final String senderId, final JsonObject extraParams) {
        // gcm.register blocks on the network, so it must run off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regId = gcm.register(senderId);
                    Log.i("PUSH -REG ID: " + regId);

                    // Send the registration ID to the backend.
                    sendRegistrationIdToBackend(regId, extraParams);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regId);
                } catch (IOException ex) {
                    // On failure nothing is stored, so the next init tries to register again.
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Registers the device on the backend.
     *
     * @param gcmRegistrationId GCM registration ID of the device.
     * @param extraParams       Additional fields to send, may be null.
     */
    private void sendRegistrationIdToBackend(String gcmRegistrationId, JsonObject extraParams) {

        JSONObject params = new JSONObject();
        final JSONObject infoJSONObject = new JSONObject();

        try {
            params.put("os","android");
            infoJSONObject.put("gcmRegistrationId", gcmRegistrationId);
            params.put("info",infoJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (extraParams != null) {
            for (Map.Entry<String, JsonElement> entry : extraParams.entrySet()) {
                try {
                    // Each plain extra value is sent as a string, e.g. a JSON string "abc" becomes
                    // abc and 5 becomes "5"; nested objects and arrays stay JSON. Extra keys named
                    // os or info overwrite those set above.
                    params.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : new JSONTokener(entry.getValue().toString()).nextValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        // Success and failure are both ignored.
        MKAppInstance.sharedInstance().getDefaultRestService().registerDevice(MKNetworkUtils.createRawBodyFromJson(params.toString()), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        MKAppInstance instance = MKAppInstance.sharedInstance();
        SharedPreferences prefs = instance.getSDKPrivatePreferences();
        int appVersion = getAppVersion(context);
        Log.i("PUSH - Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; this runs on the background thread of registerInBackground.
        editor.commit();
    }


}
