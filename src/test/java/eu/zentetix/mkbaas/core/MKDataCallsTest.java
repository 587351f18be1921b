/*
 * Exercises the SDK's query, count, save, delete, file upload and download calls and their error
 * paths against the local backend. Each call runs both through doSynchronously and through the
 * async helper, and that helper also checks that every callback runs on the main looper. Rows are
 * written with saveRow or post and read back through MKQuery. Query results are compared as
 * space-joined player names, so a wrong order fails as surely as a wrong row. Each test starts
 * after resetBackend, and the error test stops the backend and restarts it in a finally block, so
 * later tests still find it running.
 */
package eu.zentetix.mkbaas.core;

import android.os.Looper;

import com.google.gson.JsonObject;

import eu.zentetix.mkbaas.backend.MKBackendStandIn;
import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;
import eu.zentetix.mkbaas.core.exception.MKHostException;
import eu.zentetix.mkbaas.core.exception.MKHttpException;
import eu.zentetix.numix.NMXTestBase;
import eu.zentetix.numix.start.NMXHost;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J18: the SDK's data calls (query, count, save, delete, files) through its own classes, against
 * the backend stand-in that the app's start points the SDK at.
 */
public class MKDataCallsTest extends NMXTestBase {

    /**
     * Shared by the Score annotation and by every raw saveRow and MKQuery call, so mapped objects
     * and raw rows land in the same collection.
     */
    private static final String SCORES = "scores";

    /**
     * The extraction test saves rows under the field names themselves ("points", "level" and so
     * on) and expects them to fill these fields. Only name needs the annotation, because its key
     * is player_name.
     */
    @MKCollectionAnnotation(collectionName = SCORES)
    public static class Score extends MKObject {
        @MKFieldAnnotation(fieldName = "player_name")
        String name;
        int points;
        Integer level;
        long millis;
        double ratio;
        float share;
        boolean winner;
        /**
         * The list and map fields are expected to come back equal to the List and HashMap that
         * were saved.
         */
        ArrayList<Integer> rounds;
        HashMap<String, Integer> place;
        /**
         * No saved row has this key, so extraction must leave the initializer's value in place.
         */
        String missing = "default";
    }

    @Before
    public void emptyBackend() {
        resetBackend();
    }

    /**
     * Returns the saved record, which carries its id, so tests can later update or delete it.
     */
    private static MKCollection post(String name, int points) {
        return saveRow(SCORES, "player_name", name, "points", points);
    }

    /**
     * Keeps list order, so assertions check sorting as well as membership; for example rows p5
     * then p4 give "p5 p4", and an empty list gives "".
     */
    private static String names(List<MKCollection> rows) {
        StringBuilder out = new StringBuilder();
        for (MKCollection row : rows) {
            out.append(row.getAsString("player_name")).append(' ');
        }
        return out.toString().trim();
    }

    /**
     * Runs findAll synchronously, so the query's filters, sort keys, skip and limit all apply.
     */
    private static String names(MKQuery query) {
        return names(query.findAll().doSynchronously());
    }

    /** Runs the call asynchronously and settles until its callback ran on the main thread: {result, error}. */
    private static Object[] async(MKSyncAsyncInterface<?> call) {
        // The slots hold the result, the error, and whether the callback ran on the main looper.
        // The third stays null until the callback runs, so waiting on it works even when the
        // result is null on error.
        final Object[] got = new Object[3];
        call.doAsynchronously((result, error, caller) -> {
            got[0] = result;
            got[1] = error;
            got[2] = Looper.myLooper() == Looper.getMainLooper();
        });
        settleUntil(() -> got[2] != null);
        assertEquals("called back on the main thread", Boolean.TRUE, got[2]);
        return got;
    }

    @Test
    public void queryFindsMatchingRowsInOrderPagedAndCounts() {
        // Rows p0 to p5 with points 0, 10, 20, 30, 40 and 50.
        for (int i = 0; i < 6; i++) {
            post("p" + i, i * 10);
        }
        MKQuery query = new MKQuery(SCORES);
        // The >= 10 filter drops p0, != 30 drops p3, and descending order gives p5 p4 p2 p1.
        query.whereKeyGreatherThanOrEqualTo("points", 10);
        query.whereKeyNotEqualTo("points", 30);
        query.orderDescendingByKey("points");
        assertEquals("p5 p4 p2 p1", names(query));
        // Four rows match; the count ignores sorting.
        assertEquals(Integer.valueOf(4), query.countAll().doSynchronously());
        // Skip 1 drops p5 and limit 2 keeps the next two, so the result is p4 then p2.
        query.setSkip(1);
        query.setLimit(2);
        assertEquals("p4 p2", names(query));

        // The async path must honour the same skip and limit.
        Object[] found = async(query.findAll());
        assertNull(found[1]);
        assertEquals("p4 p2", names((MKCollectionArrayList) found[0]));
        // extractAll maps each row into a Score, filling name from player_name.
        List<Score> scores = ((MKCollectionArrayList) found[0]).extractAll(Score.class);
        assertEquals("p4", scores.get(0).name);
        assertEquals(20, scores.get(1).points);

        Object[] counted = async(query.countAll());
        assertNull(counted[1]);
        // Compares against an autoboxed Integer 4, because the async result arrives as an Object.
        assertEquals(4, counted[0]);

        // Several sort keys apply in the order they were given.
        saveRow("books", "player_name", "b1", "genre", "poem", "year", 1990);
        saveRow("books", "player_name", "b2", "genre", "novel", "year", 1980);
        saveRow("books", "player_name", "b3", "genre", "novel", "year", 2000);
        // The rows are b1 (poem, 1990), b2 (novel, 1980) and b3 (novel, 2000). Genre then year
        // descending gives novel b3, novel b2, poem b1. Year descending first gives b3, b1, b2.
        MKQuery books = new MKQuery("books");
        books.orderAscendingByKey("genre");
        books.orderDescendingByKey("year");
        assertEquals("b3 b2 b1", names(books));
        books = new MKQuery("books");
        books.orderDescendingByKey("year");
        books.orderAscendingByKey("genre");
        assertEquals("b3 b1 b2", names(books));
    }

    @Test
    public void savedObjectGetsIdAndDatesUpdatesInPlaceAndDeletes() throws Exception {
        Score score = new Score();
        score.name = "alice";
        score.points = 5;
        // extractCollection turns the Score into a raw record, and save returns the stored record
        // with its id and dates.
        MKCollection saved = score.extractCollection().save().doSynchronously();
        String id = saved.getCollectionId();
        assertNotNull(id);
        long created = saved.getCreatedAt().getTime();
        assertTrue(created > 0);
        // A new record has createdAt equal to updatedAt, and a completed save clears the changed
        // flag.
        assertEquals(created, saved.getUpdatedAt().getTime());
        assertFalse(saved.isChanged());

        // A saved record goes through Java serialization, e.g. between screens, and saves again.
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(serialized)) {
            out.writeObject(saved);
        }
        // The deserialized copy keeps the id and the unchanged state, and saving it after put
        // updates the same stored row.
        MKCollection copy = (MKCollection) new ObjectInputStream(new ByteArrayInputStream(serialized.toByteArray())).readObject();
        assertEquals(id, copy.getCollectionId());
        assertFalse(copy.isChanged());
        copy.put("points", 6);
        assertEquals(6, copy.save().doSynchronously().getAsInt("points"));

        saved.put("points", 7);
        assertTrue(saved.isChanged());
        // The async save updates the same object in place: the id and createdAt stay, and
        // updatedAt moves later.
        Object[] updated = async(saved.save());
        assertNull(updated[1]);
        assertEquals(id, saved.getCollectionId());
        assertEquals(created, saved.getCreatedAt().getTime());
        assertTrue(saved.getUpdatedAt().getTime() > created);
        MKQuery byId = new MKQuery(SCORES);
        byId.whereCollectionIdMatches(id);
        MKCollectionArrayList stored = byId.findAll().doSynchronously();
        assertEquals(1, stored.size());
        assertEquals(7, stored.get(0).getAsInt("points"));
        // One row only, so both the copy's save and this save updated the same id rather than
        // inserting.
        assertEquals(Integer.valueOf(1), new MKQuery(SCORES).countAll().doSynchronously());

        Object[] deleted = async(saved.delete());
        assertNull(deleted[1]);
        // The byId query is reused after the delete and now finds nothing.
        assertTrue(byId.findAll().doSynchronously().isEmpty());
        MKCollection bob = post("bob", 1);
        assertFalse("saved, so no longer transient", bob.isTransient());
        bob.delete().doSynchronously();
        // A count of 0 shows that bob's delete went through as well.
        assertEquals(Integer.valueOf(0), new MKQuery(SCORES).countAll().doSynchronously());
    }

    @Test
    public void uploadedFileListsAndDownloadsByteForByte() throws IOException {
        // The pattern i * 7 is truncated to a byte, so the content varies and the byte-for-byte
        // comparison below means something.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        // The file name contains a space.
        MKCollectionFile uploaded = new MKCollectionFile().upload("photo 1.png", new ByteArrayInputStream(bytes)).doSynchronously();
        assertEquals("photo 1.png", uploaded.getFileName());
        assertEquals(bytes.length, uploaded.getSize());
        // a stream whose available() is less than its size
        Object[] second = async(new MKCollectionFile().upload("second.bin",
                new SequenceInputStream(new ByteArrayInputStream(new byte[]{1}), new ByteArrayInputStream(new byte[]{2}))));
        // SequenceInputStream's available() covers only its current sub-stream, so a size of 2
        // proves the upload reads to the end of the stream.
        assertNull(second[1]);
        assertEquals(2, ((MKCollectionFile) second[0]).getSize());

        MKFileQuery query = new MKFileQuery();
        // Ascending creation date puts the first upload first.
        query.orderAscendingByCreationDate();
        ArrayList<MKCollectionFile> files = query.findAllFiles().doSynchronously();
        assertEquals(2, files.size());
        assertEquals("photo 1.png", files.get(0).getFileName());
        assertEquals(uploaded.getLocation(), files.get(0).getLocation());

        InputStream in = files.get(0).download().doSynchronously();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads in 1024-byte chunks until -1; 5000 bytes take four full reads and one of 904.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        assertArrayEquals(bytes, out.toByteArray());
    }

    @Test
    public void filterFormsAndValuesReachTheServerIntact() {
        // The value holds a space, &, =, +, #, %25, a non-ASCII letter and ?, all of which have
        // meaning in a URL query, so a match proves the value is encoded intact.
        String odd = "a b&c=d+e#f%25 \u00e9?";
        post(odd, 1);
        post("plain", 2);
        post("other", 3);
        HashMap<String, Integer> place = new HashMap<>();
        place.put("x", 1);
        // This row has no points key and does have a place map.
        saveRow(SCORES, "player_name", "none", "place", place);

        MKQuery query = new MKQuery(SCORES);
        query.whereKeyEqualTo("player_name", odd);
        assertEquals(odd, names(query));
        query = new MKQuery(SCORES);
        // Equality with null matches only the row that has no points.
        query.whereKeyEqualTo("points", null);
        assertEquals("none", names(query));
        query = new MKQuery(SCORES);
        query.whereKeyEqualTo("place", place);
        assertEquals("none", names(query));
        query = new MKQuery(SCORES);
        // IN {1, 3} together with < 3 leaves points 1 only.
        query.whereKeyContainedIn("points", 1, 3);
        query.whereKeyLessThan("points", 3);
        assertEquals(odd, names(query));
        query = new MKQuery(SCORES);
        // Excluding plain and none and keeping points <= 3 leaves the odd row (1) and other (3).
        // Newest first gives other before the odd row.
        query.whereKeyNotContainedIn("player_name", "plain", "none");
        query.whereKeyLessThanOrEqualTo("points", 3);
        query.orderDescendingByCreationDate();
        assertEquals("other " + odd, names(query));

        query = new MKQuery(SCORES);
        // The first branch matches plain (2), the second matches other (3), and the third matches
        // nothing, because the odd row has points 1 and none has no points. Ascending points gives
        // plain then other, and the count is 2.
        query.setFilter(MKQueryFilter.OR(MKQueryFilter.EQUALS("player_name", "plain"),
                MKQueryFilter.AND(MKQueryFilter.GREATER_THAN("points", 1), MKQueryFilter.NOT_EQUALS("points", 2)),
                MKQueryFilter.AND(MKQueryFilter.IN("player_name", "none", odd), MKQueryFilter.NOT_IN("points", 1),
                        MKQueryFilter.GREATER_THAN_OR_EQUALS("points", 0), MKQueryFilter.LESS_THAN_OR_EQUALS("points", 9))));
        query.orderAscendingByKey("points");
        assertEquals("plain other", names(query));
        assertEquals(Integer.valueOf(2), query.countAll().doSynchronously());
    }

    @Test
    public void extractionFillsTypedFields() {
        HashMap<String, Integer> place = new HashMap<>();
        place.put("x", 1);
        // millis is beyond the int range, and the values cover float, boolean, list and map types.
        MKCollection saved = saveRow(SCORES, "player_name", "carol", "points", 42, "level", 3, "millis", 12345678901234L, "ratio", 0.25,
                "share", 1.5f, "winner", true, "rounds", Arrays.asList(3, 1, 2), "place", place);

        // The backend was reset, so get(0) is the only row.
        Score score = new MKQuery(SCORES).findAll().doSynchronously().get(0).extractMKObject(Score.class);
        assertEquals("carol", score.name);
        assertEquals(42, score.points);
        assertEquals(Integer.valueOf(3), score.level);
        assertEquals(12345678901234L, score.millis);
        // A delta of 0 demands exact values; 0.25 and 1.5 are exact binary fractions.
        assertEquals(0.25, score.ratio, 0);
        assertEquals(1.5f, score.share, 0);
        assertTrue(score.winner);
        assertEquals(Arrays.asList(3, 1, 2), score.rounds);
        assertEquals(place, score.place);
        assertEquals("default", score.missing);
        // The object takes the id and the dates from the row, with the dates as epoch
        // milliseconds.
        assertEquals(saved.getCollectionId(), score.getId());
        assertEquals(saved.getCreatedAt().getTime(), score.getCreatedAt());
        assertEquals(saved.getUpdatedAt().getTime(), score.getUpdatedAt());
        // Converting back to a record writes name under its annotated key again.
        assertEquals("carol", score.extractCollection().getAsString("player_name"));
    }

    @Test
    public void httpErrorsAndAnUnreachableServerReachTheCaller() throws Exception {
        MKCollection gone = post("gone", 1);
        gone.delete().doSynchronously();
        try {
            // The object is already gone, so the synchronous call must throw MKHttpException.
            gone.delete().doSynchronously();
            fail("deleting a missing object");
        } catch (MKHttpException expected) {
        }
        // The async call delivers the failure as an MKError instead of throwing.
        Object[] failed = async(gone.delete());
        assertTrue(failed[1] instanceof MKError);

        // The file's record is gone before the upload's follow-up lookup finds it.
        Object[] lost = new Object[2];
        new MKCollectionFile().upload("lost.bin", new ByteArrayInputStream(new byte[]{1})).doAsynchronously((result, error, caller) -> {
            lost[0] = result;
            lost[1] = error;
        });
        // Polls every 10 ms, with a 10-second limit, until the upload's record exists.
        long end = System.currentTimeMillis() + 10000;
        while (new MKQuery(MKCollectionFile.FILES_COLLECTION_NAME).countAll().doSynchronously() == 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Reset removes that record, so the upload's follow-up lookup must fail; the callback then
        // gets an error and a null result.
        resetBackend();
        settleUntil(() -> lost[1] != null);
        assertNull(lost[0]);

        // getMeAsync sends its request; the server's answer (a list here, not a user) reaches the callback.
        RetrofitError[] me = new RetrofitError[1];
        MKAppInstance.sharedInstance().getDefaultRestService().getMeAsync(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject user, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                me[0] = error;
            }
        });
        settleUntil(() -> me[0] != null);
        // The failure's cause is an MKHttpException.
        assertTrue(me[0].getCause() instanceof MKHttpException);

        // With the server stopped, the synchronous call throws MKHostException and the async calls
        // report an MKError. The finally block restarts the server for later tests.
        MKBackendStandIn.stop();
        try {
            try {
                new MKQuery(SCORES).findAll().doSynchronously();
                fail("query without a server");
            } catch (MKHostException expected) {
            }
            Object[] counted = async(new MKQuery(SCORES).countAll());
            assertNull(counted[0]);
            assertTrue(counted[1] instanceof MKError);
            Object[] saved = async(new MKCollection(SCORES).save());
            assertTrue(saved[1] instanceof MKError);
        } finally {
            NMXHost.startBackend();
        }
    }
}
