package eu.zentetix.mkbaas.core;

import android.content.Context;
import android.os.AsyncTask;

import eu.zentetix.mkbaas.adv.MKAdvDatabaseHelper;
import eu.zentetix.mkbaas.adv.model.MKAdvSetup;
import eu.zentetix.mkbaas.adv.model.MKBannerInfo;
import eu.zentetix.mkbaas.adv.model.MKDatabaseAdvInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds advertising to the SDK: on init it loads, in the background, the ad setup of every slot
 * (collection "setup_android") and the cross-promo banners (collection "banner_android") with
 * their images, which are kept in the local adv database for the cross-promo adapters.
 *
 * MKAppInstance.sharedInstance().init(context, secret, endpoint, new MKAdvExtension());
 */
public class MKAdvExtension extends MKSdkExtension {

    /**
     * Setup per slot id. The whole map is replaced once loaded, so a banner or full screen built
     * earlier keeps the (empty) map it read.
     */
    private static volatile HashMap<String, MKAdvSetup> setup = new HashMap<>();

    public MKAdvExtension() {
    }

    public static HashMap<String, MKAdvSetup> getSetup() {
        return setup;
    }

    @Override
    String getExtensionName() {
        return "MIA-ADV-EXTENSION";
    }

    @Override
    void init(Context ctx) {
        final Context context = ctx.getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadSetup();
                    syncBanners(context);
                } catch (Exception e) {
                    Log.e("ZenteTix Adv - sync error: " + e.getMessage());
                }
            }
        });
    }

    private static void loadSetup() {
        ArrayList<MKAdvSetup> setups = new MKQuery("setup_android").findAll().doSynchronously().extractAll(MKAdvSetup.class);
        HashMap<String, MKAdvSetup> map = new HashMap<>();
        for (MKAdvSetup advSetup : setups) {
            if (advSetup != null)
                map.put(advSetup.getSlotId(), advSetup);
        }
        setup = map;
        Log.i("ZenteTix Adv - setup loaded for slots " + map.keySet());
    }

    /**
     * Fetches the banners updated after the newest stored one, oldest first, so a sync that stops
     * half way resumes from the first banner it did not store.
     */
    private static void syncBanners(Context context) throws Exception {
        MKAdvDatabaseHelper databaseHelper = new MKAdvDatabaseHelper(context);
        try {
            MKQuery query = new MKQuery("banner_android");
            query.whereKeyGreatherThan(MKCollection.UPDATED_AT_KEY, databaseHelper.getMaxUpdate("mk_adv_info"));
            query.orderAscendingByUpdateDate();
            ArrayList<MKBannerInfo> banners = query.findAll().doSynchronously().extractAll(MKBannerInfo.class);
            for (MKBannerInfo info : banners) {
                String fileName = info == null ? null : info.getBestFittingFilename(context);
                if (fileName == null || fileName.isEmpty()) {
                    Log.w("ZenteTix Adv - banner without image, skipped");
                    continue;
                }
                MKFileQuery fileQuery = new MKFileQuery();
                fileQuery.whereKeyEqualTo(MKCollectionFile.FIELD__FILE_NAME, fileName);
                fileQuery.orderDescendingByCreationDate();
                ArrayList<MKCollectionFile> files = fileQuery.findAllFiles().doSynchronously();
                if (files.isEmpty()) {
                    Log.w("ZenteTix Adv - file not found: " + fileName);
                    continue;
                }
                byte[] bytes = readAll(files.get(0).download().doSynchronously());
                databaseHelper.getBannerInfoDao().createOrUpdate(new MKDatabaseAdvInfo(info, bytes));
                Log.i("ZenteTix Adv - stored banner " + info.getId() + " (" + fileName + ")");
            }
        } finally {
            databaseHelper.close();
        }
    }

    private static byte[] readAll(InputStream inputStream) throws Exception {
        if (inputStream == null)
            throw new Exception("download failed");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            inputStream.close();
        }
    }
}
