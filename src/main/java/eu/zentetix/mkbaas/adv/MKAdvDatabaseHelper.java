/*
 * Stores advertising entries in a local SQLite database through ORMLite and reads them back by
 * language and ad type. onCreate builds the single table for MKDatabaseAdvInfo when the database
 * file is first made. Every query goes through the lazily cached DAO from getBannerInfoDao.
 * getBanners and getFullscreeens run the same two-step lookup, first in the current language and
 * then in the fallback language, and getMaxUpdate reads the newest last_update value of a table.
 * SQL errors are printed and come back as a null list or 0 rather than being thrown.
 */
package eu.zentetix.mkbaas.adv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import eu.zentetix.mkbaas.adv.model.MKDatabaseAdvInfo;
import eu.zentetix.mkbaas.core.Log;
import eu.zentetix.mkbaas.core.MKUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MKAdvDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "mk_sdk__adv.db";
    private static final int DATABASE_VERSION = 1;
    private Dao<MKDatabaseAdvInfo, String> bannerInfoDao = null;

    public MKAdvDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failure here is only logged, so the database still opens without the table.
            TableUtils.createTable(connectionSource, MKDatabaseAdvInfo.class);
        } catch (Exception e) {
            Log.i("Cannot create ADV Database: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    public List<MKDatabaseAdvInfo> getBanners(Context context) {
        List<MKDatabaseAdvInfo> advInfos = null;
        HashMap<String, String> map = new HashMap<>();
        map.put("lang", MKUtils.getCurrentLanguage(context));
        map.put("type", "banner");

        try {
            // The double cast through raw Map is needed because a HashMap<String, String> cannot
            // be cast straight to Map<String, Object>. The query returns rows whose lang and type
            // columns equal both values.
            advInfos = getBannerInfoDao().queryForFieldValuesArgs((Map<String, Object>) (Map) map);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Example: no rows for the current language leave an empty list, so the same map is
        // queried again with only lang replaced. A null list here means the first query threw.
        if (advInfos == null || advInfos.isEmpty()) {
            map.put("lang", MKUtils.getFallbackLanguage());
            try {
                advInfos = getBannerInfoDao().queryForFieldValuesArgs((Map<String, Object>) (Map) map);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return advInfos;
    }

    public List<MKDatabaseAdvInfo> getFullscreeens(Context context) {
        List<MKDatabaseAdvInfo> advInfos = null;
        HashMap<String, String> map = new HashMap<>();
        map.put("lang", MKUtils.getCurrentLanguage(context));
        map.put("type", "fullscreen");

        try {
            advInfos = getBannerInfoDao().queryForFieldValuesArgs((Map<String, Object>) (Map) map);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (advInfos == null || advInfos.isEmpty()) {
            map.put("lang", MKUtils.getFallbackLanguage());
            try {
                advInfos = getBannerInfoDao().queryForFieldValuesArgs((Map<String, Object>) (Map) map);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return advInfos;
    }

    public long getMaxUpdate(String tableName) {
        long last = 0;
        try {
            // The DAO only runs raw SQL here, so the table name is taken as given. If the query
            // throws, the result stays 0.
            last = getBannerInfoDao().queryRawValue("select max(last_update) from " + tableName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return last;
    }

    /**
     * Fetches the DAO on first use and caches it. If getDao throws, null is returned and the next
     * call tries again.
     */
    public Dao getBannerInfoDao() {
        if (bannerInfoDao == null) {
            try {
                bannerInfoDao = getDao(MKDatabaseAdvInfo.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return bannerInfoDao;
    }
}
