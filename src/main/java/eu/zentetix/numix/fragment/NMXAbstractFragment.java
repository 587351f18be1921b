/*
 * Base screen that wires each fragment into the hosting activity and offers a screenshot-sharing
 * flow. On resume it registers itself as the activity's listener, so back presses and sign-in
 * reach the visible screen, and it logs a screen name to analytics. On view creation it starts the
 * activity's transition animation. The listener callbacks do nothing by default, and the back
 * callback returns false, so the activity handles back unless a subclass overrides it. Sharing
 * runs takeAndShareScreenShot, which asks for storage permission when needed, re-enters through
 * onRequestPermissionsResult once permission is granted, saves the view through takeScreenShot and
 * hands the image uri to share.
 */
package eu.zentetix.numix.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.activity.NMXAbstractActivity;
import eu.zentetix.numix.activity.NMXMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NMXAbstractFragment extends Fragment implements
        NMXAbstractActivity.NMXActivityListener {


    /**
     * Request code that ties the storage-permission request to its result in
     * onRequestPermissionsResult.
     */
    public static final int SCREENSHOT_PERMISSION_REQUEST_CODE = 10;
    /**
     * Reaches the games client through the activity singleton rather than the attached activity,
     * so static and callback code can call it.
     */
    protected static GoogleApiClient getApiClient() {
        return getNMXActivity().getApiClient();
    }


    /**
     * String resource holding the name this screen logs to analytics.
     */
    protected abstract int getScreenNameResourceId();

    @Override
    public boolean onBackPressed(boolean ignore) {
        // Returning false lets the activity run its default back behaviour.
        return false;
    }

    @Override
    public void onSignIn() {

    }

    @Override
    public void onTurnBasedMatchReceived(final TurnBasedMatch match) {

    }

    @Override
    public void onTurnBasedMatchRemoved(String s) {

    }

    @Override
    public void onInvitationReceived(Invitation invitation) {

    }

    @Override
    public void onInvitationRemoved(String invitationId) {

    }

    /**
     * Every helper here goes through this singleton rather than getActivity().
     */
    protected static NMXMainActivity getNMXActivity() {
        return NMXMainActivity.getInstance();
    }

    /**
     * Plain error dialog whose only button closes it.
     */
    public void showNoClientConnectedDialogFragment() {
        new AlertDialog.Builder(getNMXActivity())
                .setTitle(R.string.error)
                .setMessage(R.string.client_not_connected)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }


    /**
     * Falls back to "not_defined " followed by the class name when the resource lookup throws or
     * returns an empty string, so analytics still gets a name that points to the subclass.
     */
    private String getScreenName() {
        String screenName;
        try {
            screenName = getString(getScreenNameResourceId());
            if (screenName != null && !screenName.isEmpty()) {
                return screenName;
            }
        } catch (Exception ex) {
        }

        screenName = "not_defined " + getClass().getName();
        return screenName;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registering on every resume keeps the listener pointing at the fragment in front,
        // because each call replaces the previous listener.
        getNMXActivity().setActivityListener(this);
        NMXApp.getInstance().getAnalyticsHelper()
                .logScreen(getScreenName());
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getNMXActivity().startFragmentTransitionAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i("NMX", "REQ RESULT");

        // Only the screenshot code is handled here; every other code goes to the default handler.
        switch (requestCode) {
            // When storage access is granted, the share flow runs again from the start, and this
            // time takeAndShareScreenShot passes its permission check.
            case SCREENSHOT_PERMISSION_REQUEST_CODE: {
                // The map starts with the permission marked as denied, so results that arrive
                // empty (a cancelled request) take no screenshot.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with the storage permission
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for WRITE_EXTERNAL_STORAGE
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    takeAndShareScreenShot();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Renders the fragment's view through the drawing cache, copies the bitmap so it outlives the
     * cache, then restores the previous cache setting. It returns the MediaStore uri of the saved
     * image, or null when saving fails.
     */
    public Uri takeScreenShot() {

        // getView is non-null only while the fragment's view exists, so this must not be called
        // before onCreateView or after the view is destroyed.
        View fragmentContainer = getView();

        boolean drawingCacheEnabled = fragmentContainer.isDrawingCacheEnabled();

        fragmentContainer.setDrawingCacheEnabled(true);
        Bitmap bitmap = fragmentContainer.getDrawingCache();
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        fragmentContainer.setDrawingCacheEnabled(drawingCacheEnabled);

        // Each call adds a new image to the device's media store, titled "Image Description" and
        // with no description.
        String path =
                MediaStore.Images.Media.insertImage(
                        getNMXActivity().getContentResolver(),
                        bitmap, "Image Description", null);

        // insertImage returns null when saving fails.
        return path != null ? Uri.parse(path) : null;
    }

    /**
     * Takes and shares a screenshot when write-storage permission is granted. Otherwise it
     * requests the permission, and a granted result comes back through onRequestPermissionsResult,
     * which calls this method again. A failed save, which gives a null uri, ends silently.
     */
    public void takeAndShareScreenShot() {

        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getNMXActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog with only an OK button
            // appears first, and the request is made when OK is tapped; dismissing the dialog any
            // other way makes no request.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getNMXActivity())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SCREENSHOT_PERMISSION_REQUEST_CODE);
                            }
                        })
                        .show();

            } else {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        SCREENSHOT_PERMISSION_REQUEST_CODE);
            }

        } else {

            Uri path = takeScreenShot();
            if (path != null) {
                share(path);
            }

        }
    }

    /**
     * Offers the image through the system chooser as an image/jpeg send, with the app name as
     * subject and the share text as body. If no installed activity handles that type, nothing is
     * shown, and any exception is only logged.
     */
    public void share(Uri imagePath) {

        try {

            List<Intent> targetedShareIntents = new ArrayList<Intent>();

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");

            // This first intent only serves to ask whether any app can receive the send.
            List<ResolveInfo> resInfo = getNMXActivity().getPackageManager().queryIntentActivities(share, 0);

            if (!resInfo.isEmpty()) {

                Intent targetedShare = new Intent(Intent.ACTION_SEND);
                targetedShare.setType("image/jpeg");

                targetedShare.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                targetedShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                targetedShare.putExtra(Intent.EXTRA_STREAM, imagePath);
                targetedShareIntents.add(targetedShare);

                Intent chooserIntent = Intent.createChooser(targetedShare, "Select app to share");
                startActivity(chooserIntent);
            }
        } catch (Exception e) {
            Log.v("VM", "Exception while sending image on "+ e.getMessage());
        }
    }


}
