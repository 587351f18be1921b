// Stand-in for Google Play Games services (not the real library): the client of the in-memory game
// server. Connecting signs in the player named by the Java system properties read at each connect:
// playgames.player.id (default "default_player"; an empty id makes the sign-in fail),
// playgames.player.name (default "Default Player", or the id when only the id is set) and
// playgames.player.icon (an image URL, default none). connect() reports to its callbacks later on
// the main thread; blockingConnect() connects at once and reports the same way.
package com.google.android.gms.games;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class GamesApiClient extends GoogleApiClient {

    public static final String PROPERTY_PLAYER_ID = "playgames.player.id";
    public static final String PROPERTY_PLAYER_NAME = "playgames.player.name";
    public static final String PROPERTY_PLAYER_ICON = "playgames.player.icon";

    private final List<ConnectionCallbacks> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    private volatile Player player;
    private volatile boolean connected;
    private volatile boolean connecting;
    /** Counts connects and disconnects, so a connect answered after a disconnect is dropped. */
    private volatile int attempt;

    /** The player of the last sign-in of this client, null before any. */
    public Player getPlayer() {
        return player;
    }

    public String getPlayerId() {
        Player current = player;
        return current == null ? null : current.getPlayerId();
    }

    /** The player the settings name now, null when the id is empty. */
    private static Player configuredPlayer() {
        String id = System.getProperty(PROPERTY_PLAYER_ID);
        String name = System.getProperty(PROPERTY_PLAYER_NAME, id == null ? "Default Player" : id);
        if (id == null) {
            id = "default_player";
        }
        return id.isEmpty() ? null : new Player(id, name, System.getProperty(PROPERTY_PLAYER_ICON));
    }

    private synchronized ConnectionResult establish(Player signedIn) {
        connecting = false;
        if (signedIn == null) {
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
        }
        synchronized (GamesStore.LOCK) {
            GamesStore.PLAYERS.put(signedIn.getPlayerId(), signedIn);
        }
        player = signedIn;
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    private void announce(ConnectionResult result) {
        if (result.isSuccess()) {
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(result);
            }
        }
    }

    @Override
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int thisAttempt = ++attempt;
        final Player signedIn = configuredPlayer();
        GamesStore.post(new Runnable() {
            @Override
            public void run() {
                ConnectionResult result;
                synchronized (GamesApiClient.this) {
                    if (thisAttempt != attempt) {
                        return;
                    }
                    result = establish(signedIn);
                }
                announce(result);
            }
        });
    }

    @Override
    public ConnectionResult blockingConnect() {
        final ConnectionResult result;
        synchronized (this) {
            if (connected) {
                return new ConnectionResult(ConnectionResult.SUCCESS);
            }
            final int thisAttempt = ++attempt;
            result = establish(configuredPlayer());
            GamesStore.post(new Runnable() {
                @Override
                public void run() {
                    if (thisAttempt == attempt) {
                        announce(result);
                    }
                }
            });
        }
        return result;
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return blockingConnect();
    }

    /** Also drops the listeners this client registered, as the real service does. */
    @Override
    public synchronized void disconnect() {
        attempt++;
        connected = false;
        connecting = false;
        synchronized (GamesStore.LOCK) {
            GamesStore.MATCH_LISTENERS.remove(this);
            GamesStore.INVITATION_LISTENERS.remove(this);
        }
    }

    @Override
    public void reconnect() {
        disconnect();
        connect();
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        reconnect();
        return new GamesResult<>(new Status(GamesStatusCodes.STATUS_OK));
    }

    @Override
    public boolean hasConnectedApi(Api<?> api) {
        return connected;
    }

    @Override
    public ConnectionResult getConnectionResult(Api<?> api) {
        return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
    }

    @Override
    public void stopAutoManage(FragmentActivity activity) {
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        return connectionCallbacks.contains(callbacks);
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return failedListeners.contains(listener);
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println(prefix + "GamesApiClient connected=" + connected + " player=" + getPlayerId());
    }
}
