/*
 * An OrmLite open helper over "numix.sqlite" that stores remote configuration constants and
 * qualified players. The constructor works out the databases directory, then createDataBase
 * overwrites the file with the copy bundled in assets when the file is missing or the DB_VERSION
 * preference is below 2, and then stores 2 in that preference. onCreate and onUpgrade create the
 * tables through OrmLite. The two DAOs are created on first request and cached. getMaxUpdate
 * returns the newest updatedAt of a table, or 0 on failure.
 */
package eu.zentetix.numix.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import eu.zentetix.numix.NMXQualifiedPlayer;
import eu.zentetix.numix.NMXRemoteConstant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Helper per la gestione delle configurazioni remote.
 *
 */
public class NMXDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Directory of the database file with a trailing slash, so the file name can be appended
     * directly; it must be set before createDataBase runs.
     */
    private String DATABASE_PATH;

    private static final String DATABASE_NAME = "numix.sqlite";

    /**
     * Passed to the open helper and also written as the DB_VERSION preference, so the two stay in
     * step.
     */
    private static final int DATABASE_VERSION = 2;

    private Dao<NMXRemoteConstant, String> remoteConfigDao = null;

    private Dao<NMXQualifiedPlayer, String> qualifiedPlayersDao = null;

    /**
     * Costruttore della classe
     *
     * @param context
     */
    public NMXDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        synchronized (this) {
            // From API 17 the directory comes from the application's data dir; older builds
            // assemble it from the package name.
            if (Build.VERSION.SDK_INT >= 17) {
                DATABASE_PATH = context.getApplicationInfo().dataDir + "/databases/";
            } else {
                DATABASE_PATH = "/data/data/" + context.getPackageName() + "/databases/";
            }
            // copyDataBase handles its own IOExceptions, so only other exceptions reach this
            // catch; they become an Error, and the helper is never returned without its file step.
            try {
                createDataBase(context);
            } catch(Exception ioe){
                ioe.printStackTrace();
                throw new Error("Unable to create database");
            }
        }
    }

    /**
     * Chiamato automaticamente per la creazione del database
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Both tables are created together on a fresh database; a failure aborts creation as
            // an unchecked exception.
            TableUtils.createTable(connectionSource, NMXRemoteConstant.class);
            TableUtils.createTable(connectionSource, NMXQualifiedPlayer.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Only the step from version 1 to version 2 is handled, by adding the qualified players
        // table; any other pair of versions changes nothing.
        if (oldVersion == 1 && newVersion == 2) {
            try {
                TableUtils.createTable(connectionSource, NMXQualifiedPlayer.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Riceve la DAO per la tabella delle configurazioni remote
     *
     * @return
     */
    public Dao<NMXRemoteConstant, String> getRemoteConfigDao() {
        // If getDao throws, the field stays null and null is returned, so the next call tries
        // again.
        if (null == remoteConfigDao) {
            try {
                remoteConfigDao = getDao(NMXRemoteConstant.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return remoteConfigDao;
    }

    public Dao<NMXQualifiedPlayer, String> getQualifiedPlayersDao() {
        if (null == qualifiedPlayersDao) {
            try {
                qualifiedPlayersDao = getDao(NMXQualifiedPlayer.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return qualifiedPlayersDao;
    }

    /**
     * Riceve il timestamp dell'ultimo aggiornamento della tabella indicata
     *
     * @return
     */
    public long getMaxUpdate(String table) {
        long result = 0;
        try {
            // The table name is concatenated into the SQL, so it must name a table that has an
            // updatedAt column; when the query fails, the method returns the initial 0.
            result = getRemoteConfigDao().queryRawValue("select max(updatedAt) from " + table);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Crea il database
     *
     * @param context contesto dell'activity
     */
    public void createDataBase(Context context) {
        synchronized(this) {
            if (databaseExists()) {
                // A missing preference counts as version 1. For example, an existing file with no
                // stored version gives 1 < 2, so the asset copy replaces the file and any rows in
                // it, and 2 is stored; on the next start 2 is not below 2, so the file is kept.
                int version = PreferenceManager.getDefaultSharedPreferences(context).getInt("DB_VERSION", 1);
                if (version < 2) {
                    copyDataBase(context);
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putInt("DB_VERSION", DATABASE_VERSION)
                            .commit();
                }
            }
            else {
                // Opening and closing first creates the databases directory and file, so the
                // FileOutputStream in copyDataBase has somewhere to write. The version is stored,
                // so the next start keeps the rows.
                getReadableDatabase().close();
                copyDataBase(context);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt("DB_VERSION", DATABASE_VERSION)
                        .commit();
            }
        }
    }

    /**
     * Controlla se il database esiste
     * @return esiti del controllo
     */
    private boolean databaseExists() {
        // Only the presence of the file is checked, not its contents or schema.
        String path = DATABASE_PATH + DATABASE_NAME;
        File file = new File(path);
        return file.exists();
    }

    /**
     * Copia il database nella directory del telefono
     *
     * @param context contesto dell'activity
     */
    public void copyDataBase(Context context) {
        // Copies in 1024-byte chunks until read returns 0 or -1 at end of stream, flushing after
        // each chunk.
        byte[] buffer = new byte[1024];
        String outFileName = DATABASE_PATH + DATABASE_NAME;
        try {
            InputStream myInput = context.getAssets().open(DATABASE_NAME);
            OutputStream myOutput = new FileOutputStream(outFileName);
            int length;
            while ((length = myInput.read(buffer))>0) {
                myOutput.write(buffer, 0, length);
                myOutput.flush();
            }
            myInput.close();
            myOutput.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
