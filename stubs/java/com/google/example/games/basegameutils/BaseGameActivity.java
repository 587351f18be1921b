// Stand-in for Google Play Games services (not the real library): BaseGameActivity of its
// BaseGameUtils helper, an activity with a client of the in-memory Play Games stand-in. It connects
// in onStart and disconnects in onStop; the sign-in result arrives later on the main thread, as
// onSignInSucceeded or onSignInFailed. The player signed in is set by system properties read at
// each connect (see GamesApiClient).
package com.google.example.games.basegameutils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesApiClient;

public abstract class BaseGameActivity extends FragmentActivity {

    private final GamesApiClient apiClient = new GamesApiClient();

    public BaseGameActivity() {
        apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                onSignInSucceeded();
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        });
        apiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                onSignInFailed();
            }
        });
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return apiClient.isConnected();
    }

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
    }
}
