/*
 * Preloads the game's sound effects into a SoundPool and plays them by raw resource id. The
 * constructor starts a background task that builds the pool, creates the id map and loads every
 * clip, so it returns before any sound is ready. playSound then maps a resource id to the pool's
 * sample id and plays it once at full volume.
 */
package eu.zentetix.numix.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;

import eu.zentetix.numix.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NMXSoundHelper {
    /** Filled on a background thread while playSound reads them. */
    private volatile SoundPool soundPool;
    /**
     * Maps R.raw resource ids to the sample ids returned by SoundPool.load, since play needs the
     * pool's ids rather than resource ids.
     */
    private volatile Map<Integer, Integer> soundMap;

    @TargetApi(21)
    public NMXSoundHelper(final Context context) {

        // Runs on THREAD_POOL_EXECUTOR instead of the default serial executor, so the loading does
        // not wait behind other AsyncTasks.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                //This code is called on a background thread
                long start = System.currentTimeMillis();

                // The builder with AudioAttributes exists from API 21; older devices use the
                // legacy constructor with the same 32-stream cap on the music stream.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .build();

                    soundPool = new SoundPool.Builder()
                            .setMaxStreams(32)
                            .setAudioAttributes(audioAttributes)
                            .build();
                } else {
                    soundPool = new SoundPool(32, AudioManager.STREAM_MUSIC, 0);
                }
                // Both fields must be set before the loadSound calls below, because each call
                // dereferences the pool and the map.
                soundMap = new ConcurrentHashMap<>();

                loadSound(context, R.raw.button_click);
                loadSound(context, R.raw.clock5);
                loadSound(context, R.raw.combo_already_done);
                loadSound(context, R.raw.combo_easy);
                loadSound(context, R.raw.combo_failed);
                loadSound(context, R.raw.combo_hard);
                loadSound(context, R.raw.combo_medium);
                loadSound(context, R.raw.end_game);
                loadSound(context, R.raw.rientro_tile_1);
                loadSound(context, R.raw.rientro_tile_2);
                loadSound(context, R.raw.tile_01);
                loadSound(context, R.raw.tile_02);
                loadSound(context, R.raw.tile_03);
                loadSound(context, R.raw.tile_04);
                loadSound(context, R.raw.tile_05);
                loadSound(context, R.raw.tile_06);
                loadSound(context, R.raw.tile_07);
                loadSound(context, R.raw.tile_08);
                loadSound(context, R.raw.tile_09);
                loadSound(context, R.raw.tile_10);
                loadSound(context, R.raw.tile_11);
                loadSound(context, R.raw.tile_12);
                loadSound(context, R.raw.tile_13);
                loadSound(context, R.raw.tile_14);
                loadSound(context, R.raw.tile_15);
                loadSound(context, R.raw.tile_16);

                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void loadSound(Context context, int soundId){
        soundMap.put(soundId,soundPool.load(context, soundId,1));
    }

    public void playSound(int soundId){
        try {
            // Arguments are full left and right volume, priority 1, loop 0 (play once) and normal
            // rate. Before the background task has built the pool or mapped this id, the null
            // dereference or null unboxing throws and the catch drops the sound.
            soundPool.play(soundMap.get(soundId), 1, 1, 1, 0, 1f);
        } catch (Exception e){}
    }
}
