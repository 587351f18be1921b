/*
 * Restarts NMXApp in the same process after seeding the backend's "costanti" and "qualificati"
 * collections, then checks the local constants table and the config manager. awaitBackground waits
 * for the AsyncTask pool, where the sync runs. restart waits, closes the database helper, calls
 * onCreate again and waits once more. The tests cover a changed MATCH_DURATA, a paged download
 * that fails partway, a local edit that is kept, and an empty or stopped backend. The backend is
 * reset after each test.
 */
package eu.zentetix.numix;

import android.os.AsyncTask;

import eu.zentetix.mkbaas.backend.MKBackendStandIn;
import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.start.NMXHost;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J1, backend part: NMXApp loads the constants and qualified players bundled in numix.sqlite, then
 * replaces each table from the backend when it holds newer rows, all or nothing, and loads them again.
 * A test starts the game again in the same process (NMXApp.onCreate) once the backend holds its rows.
 */
public class NMXConfigUpdateTest extends NMXTestBase {

    @After
    public void emptyBackend() {
        resetBackend();
    }

    /** Settles until the background executor (where NMXApp syncs its tables) stays idle. */
    private static void awaitBackground() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Counts the pool idle only after five quiet checks in a row, because one quiet check
        // could fall between two tasks. It gives up after 500 rounds.
        for (int i = 0, quiet = 0; i < 500 && quiet < 5; i++) {
            NMXHost.settle(20);
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }

    /** Ends the running game's database as a process end does, then starts the game again. */
    private static NMXApp restart() {
        awaitBackground();
        // The wait before this means no sync task is still running when the database closes.
        NMXApp.getInstance().getDatabaseHelper().close();
        NMXApp.getInstance().onCreate();
        awaitBackground();
        return NMXApp.getInstance();
    }

    private static List<NMXRemoteConstant> constantsTable() throws Exception {
        return NMXApp.getInstance().getDatabaseHelper().getRemoteConfigDao().queryForAll();
    }

    private static Set<String> ids(List<NMXRemoteConstant> constants) {
        Set<String> ids = new TreeSet<>();
        for (NMXRemoteConstant constant : constants) {
            ids.add(constant.getId());
        }
        return ids;
    }

    /**
     * Copies each bundled constant to the backend under its key, with only MATCH_DURATA replaced
     * by matchDuration.
     */
    private static void postConstants(List<NMXRemoteConstant> constants, int matchDuration) {
        for (NMXRemoteConstant constant : constants) {
            saveRow("costanti", "idCostant", constant.getKey(),
                    "costant", NMXConfigHelper.MATCH_DURATA.equals(constant.getKey()) ? matchDuration : constant.getValue());
        }
    }

    @Test
    public void startReadsChangedConstantAndQualifiedPlayersFromTheBackend() throws Exception {
        awaitBackground();
        List<NMXRemoteConstant> bundled = constantsTable();
        resetBackend();
        postConstants(bundled, 60);
        saveRow("qualificati", "playerId", "qualified_player", "alias", "Q");

        NMXApp app = restart();
        assertEquals(60, NMXGameData.newGame(NMXGameData.NMXGameType.LOCAL, app.getConfigManager()).getDuration());
        assertEquals(bundled.size(), app.getConfigManager().size());
        assertTrue(app.getConfigManager().isPlayerQualified("qualified_player"));
        Set<String> serverIds = new TreeSet<>();
        for (MKCollection row : new MKQuery("costanti").findAll().doSynchronously()) {
            serverIds.add(row.getCollectionId());
        }
        // The local rows carry the backend's collection ids, so the table was replaced with the
        // server's rows.
        assertEquals(serverIds, ids(constantsTable()));
        assertEquals("Q", app.getDatabaseHelper().getQualifiedPlayersDao().queryForAll().get(0).getAlias());
    }

    /** The network goes down after the first full page: the download ends and the table stays. */
    @Test
    public void aPageThatFailsEndsTheDownloadAndKeepsTheTable() throws Exception {
        awaitBackground();
        List<NMXRemoteConstant> bundled = constantsTable();
        resetBackend();
        // Enough rows that the download needs more than one page.
        for (int i = 0; i < 150; i++) {
            saveRow("costanti", "idCostant", "EXTRA_" + i, "costant", i);
        }
        // The HTTP connection consults the default CookieHandler on each request. Throwing for any
        // query whose decoded text holds "$skip": followed by a nonzero digit fails every page
        // after the first.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                if (URLDecoder.decode(String.valueOf(uri.getRawQuery()), "UTF-8").matches(".*\"\\$skip\":[1-9].*")) {
                    throw new UncheckedIOException(new IOException("network down"));
                }
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        try {
            restart();
            // Once restart returns, no sync task is still active.
            assertEquals(0, ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount());
        } finally {
            // Restores the default so requests in later tests are untouched.
            CookieHandler.setDefault(null);
        }
        // The bundled ids stay, and none of the EXTRA rows arrive.
        assertEquals(ids(bundled), ids(constantsTable()));
    }

    @Test
    public void rowsStoredLocallyStayAtTheNextStart() throws Exception {
        awaitBackground();
        resetBackend();
        // Edits the local row directly while the backend is empty; the next start must keep the
        // value 4.
        NMXApp.getInstance().getDatabaseHelper().getRemoteConfigDao()
                .updateRaw("UPDATE CONSTANT SET value = 4 WHERE key = 'MATCH_DURATA'");
        assertEquals(4, restart().getConfigManager().getMatchDuration());
    }

    @Test
    public void bundledTableStaysWhenTheBackendIsEmptyOrUnreachable() throws Exception {
        awaitBackground();
        List<NMXRemoteConstant> bundled = constantsTable();
        int bundledDuration = NMXApp.getInstance().getConfigManager().getMatchDuration();
        resetBackend();
        NMXApp app = restart();
        assertEquals(ids(bundled), ids(constantsTable()));
        assertEquals(bundledDuration, app.getConfigManager().getMatchDuration());

        // The backend now holds a changed duration but is stopped, so the restart must keep the
        // bundled table and duration.
        postConstants(bundled, bundledDuration + 1);
        MKBackendStandIn.stop();
        try {
            app = restart();
        } finally {
            NMXHost.startBackend();
        }
        assertEquals(ids(bundled), ids(constantsTable()));
        assertEquals(bundledDuration, app.getConfigManager().getMatchDuration());
    }
}
