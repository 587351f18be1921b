/*
 * Sets up the application process once at start: crash reporting, the backend client, ad
 * conversion reporting, the local database and the config helper. It then keeps two server
 * collections in step with local tables. Each collection is first loaded from its local table into
 * the config helper on the calling thread. It is then refreshed on a background thread by
 * updateCollection, which replaces the table only after a complete download, and loaded again.
 * Premium state and the coin balance live in the default shared preferences. Other code reaches
 * the helpers through the static instance set at the start of onCreate.
 */
package eu.zentetix.numix;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.TableUtils;

import eu.zentetix.mkbaas.core.Log;
import eu.zentetix.mkbaas.core.MKAdvExtension;
import eu.zentetix.mkbaas.core.MKAnalyticsExtension;
import eu.zentetix.mkbaas.core.MKAppInstance;
import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.mkbaas.core.MKObject;
import eu.zentetix.mkbaas.core.MKPushExtension;
import eu.zentetix.mkbaas.core.MKQuery;
import eu.zentetix.numix.config.NMXDatabaseConfig;
import eu.zentetix.numix.helper.NMXAnalyticsHelper;
import eu.zentetix.numix.helper.NMXConfigHelper;
import eu.zentetix.numix.helper.NMXDatabaseHelper;

import io.fabric.sdk.android.Fabric;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.RestAdapter;

public class NMXApp extends MultiDexApplication {

	/**
	 * Null until onCreate runs, then this application object for the rest of the process.
	 */
	private static NMXApp instance;
	private NMXDatabaseHelper databaseHelper;
	private NMXAnalyticsHelper analyticsHelper;
	private NMXConfigHelper configManager;

	public static NMXApp getInstance(){
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned first, so getInstance already returns this object during all the setup steps
		// below.
		instance = this;

		Fabric.with(this, new Crashlytics(), new Answers());

		MKAppInstance.sharedInstance().setHttpLogLevel(RestAdapter.LogLevel.NONE);
		MKAppInstance.sharedInstance().setLogLevel(Log.MKLogLevel.NONE);
		analyticsHelper = new NMXAnalyticsHelper(this);
		// Without a stored player id the backend starts with no push extension. Once an id is
		// saved, it is passed as playerPlatformID in the push extension's extra data.
		if(getStoredPlayerId() == null){
			MKAppInstance.sharedInstance().init(this, getString(R.string.mk_baas_secret),
					getString(R.string.mk_baas_url), new MKAdvExtension(), new MKAnalyticsExtension("YOUR_ANALYTICS_KEY"));
		}else{
			JsonObject extraData = new JsonObject();
			extraData.addProperty("playerPlatformID", getStoredPlayerId());
			MKAppInstance.sharedInstance().init(this, getString(R.string.mk_baas_secret),
					getString(R.string.mk_baas_url), new MKAdvExtension(),
                    new MKAnalyticsExtension("YOUR_ANALYTICS_KEY"),
                    new MKPushExtension(getString(R.string.app_id), NMXPushIntentService.class,
							extraData));

		}

		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "0.00", false);
		AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), "YOUR_CONVERSION_LABEL");

		// Both helpers must exist before the two update calls below, because those calls read
		// through the database helper and write into the config helper straight away.
		databaseHelper = new NMXDatabaseHelper(this);
		configManager = new NMXConfigHelper();
		updateConstants();
		updateQualifiedPlayers();
	}

	/**
	 * Returns null when no player id has been saved, and that null is what selects the push-free
	 * setup in onCreate.
	 */
	public String getStoredPlayerId(){
		return PreferenceManager.getDefaultSharedPreferences(this).getString("KEY_PLAYER_ID",null);
	}

	public NMXAnalyticsHelper getAnalyticsHelper() {
		return analyticsHelper;
	}

	public synchronized NMXDatabaseHelper getDatabaseHelper(){
		return databaseHelper;
	}

	public NMXConfigHelper getConfigManager() {
		return configManager;
	}

	/**
	 * Loads the cached constants into the config helper on the calling thread, so values are ready
	 * at once. It then syncs the CONSTANT table from the costanti collection in the background and
	 * loads it again. A failed local read only prints the error; the background sync still runs.
	 */
	private void updateConstants(){
		try {
			List<NMXRemoteConstant> constants = getDatabaseHelper().getRemoteConfigDao().queryForAll();
			configManager.putAll(constants);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The reload after the sync runs whether or not the table was replaced, so the
				// config helper ends up holding whatever the table now contains.
				updateCollection("CONSTANT","costanti",NMXRemoteConstant.class,getDatabaseHelper().getRemoteConfigDao(),false);
                try {
                    List<NMXRemoteConstant> constants = getDatabaseHelper().getRemoteConfigDao().queryForAll();
                    configManager.putAll(constants);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Same two-stage flow as updateConstants, here for the QUALIFICATI table. Only each row's
	 * playerId reaches the config helper, as a list in the order queryForAll returns the rows.
	 */
	private void updateQualifiedPlayers(){
		try {
			List<NMXQualifiedPlayer> players= getDatabaseHelper().getQualifiedPlayersDao().queryForAll();
			ArrayList<String> qualifiedPlayers = new ArrayList<String>();
			for(NMXQualifiedPlayer temp : players){
				qualifiedPlayers.add(temp.getPlayerId());
			}
			configManager.putAllQualified(qualifiedPlayers);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				updateCollection("QUALIFICATI","qualificati",NMXQualifiedPlayer.class,getDatabaseHelper().getQualifiedPlayersDao(),false);
                try {
                    List<NMXQualifiedPlayer> players = getDatabaseHelper().getQualifiedPlayersDao().queryForAll();
                    ArrayList<String> qualifiedPlayers = new ArrayList<String>();
                    android.util.Log.i("mia","QUAL SIZE: "+players.size());
                    for(NMXQualifiedPlayer temp : players){
                        qualifiedPlayers.add(temp.getPlayerId());
                    }
                    configManager.putAllQualified(qualifiedPlayers);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Downloads a whole server collection and replaces the local table with it. This happens only
	 * when the server has rows newer than the table's latest updatedAt, or when force is true.
	 * tableName names the local table used for that newest-date lookup, and dao must write
	 * instances of updateClass. An exception from the check or count queries ends up in the outer
	 * catch, so the sync is skipped and the table is left as it was.
	 */
	private <T extends MKObject> void updateCollection(String tableName, String collectionName, final Class<T> updateClass,final Dao dao,boolean force){
		try {
				MKQuery checkQuery = new MKQuery(collectionName);
				checkQuery.setLimit(NMXDatabaseConfig.QUERY_LIMIT);
				// One newer server row is enough to trigger a full reload of the collection, not
				// just of the newer rows.
				checkQuery.whereKeyGreatherThan("updatedAt", getDatabaseHelper().getMaxUpdate(tableName));

				MKQuery countQuery = new MKQuery(collectionName);
				// The server's total row count, used below to judge whether the download and
				// conversion are complete.
				int count = countQuery.countAll().doSynchronously();

				if(checkQuery.findAll().doSynchronously().size() > 0 || force){

					// A fresh query without the updatedAt filter, so the loop below fetches the
					// full collection page by page.
					MKQuery query = new MKQuery(collectionName);
					query.setLimit(NMXDatabaseConfig.QUERY_LIMIT);
					ArrayList<MKCollection> resultCollections = new ArrayList<MKCollection>();
					ArrayList<MKCollection> resultInsert = new ArrayList<MKCollection>();
					int page = 0;
					long timeToUpdate = System.currentTimeMillis();
					// Pages of 100; a page shorter than 100 ends the loop. Example: 250 rows gives
					// pages of 100, 100 and 50. A failed page ends the loop too, and the count check
					// below then keeps the table.
					do{
						try{
							query.setSkip(page*NMXDatabaseConfig.QUERY_LIMIT);
							resultCollections = query.findAll().doSynchronously();
							resultInsert.addAll(resultCollections);
							page ++;
						}catch (Exception e) {
							e.printStackTrace();
							resultCollections = new ArrayList<MKCollection>();
							page ++;
						}
					}while( resultCollections.size() == NMXDatabaseConfig.QUERY_LIMIT);

					// The table is replaced only when the converted rows exactly match the server
					// count and both counts are positive. Example: the server counts 250 rows, all
					// 250 are downloaded and one fails to convert; 249 is not 250, so the old
					// table stays.
					try{
						final ArrayList<T> results = new ArrayList<T>();
						long insertTime = System.currentTimeMillis();
						// A row that fails to convert is printed and dropped, so results can end
						// up shorter than resultInsert.
						for(MKCollection temp : resultInsert){
							try {
								results.add(temp.extractMKObject(updateClass));
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						// numero salvati vs numero server
						if(results.size() > 0 && count > 0 && results.size() == count){

							// Clearing and reinserting in one transaction keeps readers from
							// seeing an empty table in between; a failed clear or insert rolls it
							// all back.
							TransactionManager.callInTransaction(dao.getConnectionSource(),
									new Callable<Void>() {
										public Void call() throws Exception {
		                                    try {
		                                        TableUtils.clearTable(dao.getConnectionSource(),updateClass);//Elimino tutte le righe
		                                    } catch (SQLException e1) {
		                                        e1.printStackTrace();
		                                        throw e1;
		                                    }
		                                    //Per ogni elemento faccio un insert or update
		                                    for(T temp : results){
		                                        try {
		                                            dao.createOrUpdate(temp);
		                                        } catch (SQLException e) {
		                                            e.printStackTrace();
		                                            throw e;
		                                        }
		                                    }
		                                    return null;
										}
									});

						}

					}catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the flag has never been written.
	 */
	public boolean isPremium() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tiSfmC67LLvL9TJPHVJcIW", false);
	}

	public void setPremium(boolean value) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("tiSfmC67LLvL9TJPHVJcIW", value).apply();
	}

	/**
	 * Returns 10 coins until a balance is first stored.
	 */
	public int getCoin(){
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("tiSfmC67LLTFaLREjYfp", 10);
	}

	/**
	 * apply updates the in-memory preferences at once and writes to disk later, so a getCoin call
	 * right after this already sees the new value.
	 */
	public void setCoin(int value){
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("tiSfmC67LLTFaLREjYfp", value).apply();
	}

	/**
	 * Reads the stored balance, then writes it back with value added; a negative value subtracts.
	 * Example: with nothing stored, increaseCoin(5) stores 10 + 5 = 15.
	 */
	public void increaseCoin(int value){
		setCoin(getCoin()+value);
	}
}
