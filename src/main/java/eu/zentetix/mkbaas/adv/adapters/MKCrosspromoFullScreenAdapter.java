/*
 * Serves full-screen cross-promotion ads from records in the local adv database rather than from
 * an ad network. init loads the stored full-screen records and registers the adapter as the static
 * instance. loadAd picks one record at random and reports loaded or failed to the tracking helper.
 * showAd launches the nested activity with only the record id. The activity reloads that record,
 * shows its image and reports close and click events through the helper it reads from the static
 * instance, so init must run before loadAd, and loadAd before showAd.
 */
package eu.zentetix.mkbaas.adv.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import eu.zentetix.mkbaas.adv.MKAdvDatabaseHelper;
import eu.zentetix.mkbaas.adv.MKAdvNetworkProvider;
import eu.zentetix.mkbaas.adv.MKAdvUtils;
import eu.zentetix.mkbaas.adv.MKFullScreenAdapter;
import eu.zentetix.mkbaas.adv.R;
import eu.zentetix.mkbaas.adv.model.MKAdvSetup;
import eu.zentetix.mkbaas.adv.model.MKDatabaseAdvInfo;
import eu.zentetix.mkbaas.core.MKTrackedFullScreenHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class MKCrosspromoFullScreenAdapter extends MKFullScreenAdapter {

    /**
     * Records read once in init; every loadAd call draws from this same list.
     */
    private List<MKDatabaseAdvInfo> advInfos;
    /**
     * The record chosen by the latest loadAd; isLoaded and showAd both depend on it.
     */
    private MKDatabaseAdvInfo randomInfo;
    private Context context;
    private MKTrackedFullScreenHelper helper;

    /**
     * Set by init to the most recent adapter; the activity reads the helper through it because the
     * launching intent carries only the record id.
     */
    static MKCrosspromoFullScreenAdapter instance;

    static MKCrosspromoFullScreenAdapter getInstance(){
        return instance;
    }

    @Override
    public void init(Context context) {
        MKAdvDatabaseHelper databaseHelper = new MKAdvDatabaseHelper(context);
        advInfos = databaseHelper.getFullscreeens(context);
        databaseHelper.close();
        instance=this;
    }

    @Override
    public void loadAd(Context context, MKAdvSetup setup, MKTrackedFullScreenHelper helper) {
        this.context = context;
        this.helper = helper;
        // A fresh random pick on each call, so repeated loads may choose different campaigns.
        randomInfo = MKAdvUtils.getRandomAdvInfo(advInfos);

        // When a helper is given, exactly one of the two callbacks fires; with a null helper the
        // outcome is visible only through isLoaded.
        if (randomInfo == null && helper!=null) {
            helper.onAdFailedToLoad(null);
        }
        if (randomInfo != null && helper!=null) {
            helper.onAdLoaded(null);
        }
    }

    @Override
    public void showAd() {
        Intent i = new Intent(context,MKCrosspromoFullScreenActivity.class);
        // Only the id travels in the intent; the activity queries the record again instead of
        // receiving the image bytes.
        i.putExtra(MKCrosspromoFullScreenActivity.ARG_ADV_INFO_ID, randomInfo.getId());
        context.startActivity(i);

        if (helper!=null){
            HashMap<String, String> extraSegmentation = new HashMap<>();
            // The chosen record's campaign name is sent as segmentation with the opened event.
            extraSegmentation.put("campaign_name", randomInfo.getCampaignName());
            helper.onAdOpened(extraSegmentation);
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean isLoaded() {
        return randomInfo!=null;
    }

    @Override
    public MKAdvNetworkProvider getAdvNetworkProvider() {
        return MKAdvNetworkProvider.TYPE_FULLSCREEN_MIA_CROSSPROMO;
    }

    public static class MKCrosspromoFullScreenActivity extends Activity implements  View.OnClickListener {

        public static final String ARG_ADV_INFO_ID = "ARG_ADV_INFO_ID";
        private MKDatabaseAdvInfo advInfo;
        private ImageView advImageView;
        private ImageView closeImageView;
        private MKTrackedFullScreenHelper helper;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Read from the adapter registered by init, so onCreate assumes init has already run
            // in this process.
            helper = getInstance().helper;

            String advInfoId = getIntent().getStringExtra(ARG_ADV_INFO_ID);

            // Without an id, onCreate returns before any layout is set.
            if (advInfoId==null)
                return;

            MKAdvDatabaseHelper databaseHelper = new MKAdvDatabaseHelper(this);
            try {
                advInfo = (MKDatabaseAdvInfo) databaseHelper.getBannerInfoDao().queryForId(advInfoId);
                databaseHelper.close();

                setContentView(R.layout.activity__crosspromo);
                advImageView = (ImageView) findViewById(R.id.mk__iv_fullscreen);
                advImageView.setImageBitmap(advInfo.createBitmap());

                closeImageView = (ImageView) findViewById(R.id.mk__iv_close);
                closeImageView.setOnClickListener(this);

                // The close button is made visible 4000 ms after creation.
                closeImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeImageView.setVisibility(View.VISIBLE);
                    }
                }, 4000);

                advImageView.setOnClickListener(this);

            } catch (SQLException e) {
                e.printStackTrace();
                // The helper is released and the ad closed, as its close button would.
                databaseHelper.close();
                if (helper!=null){
                    helper.onAdClosed(null);
                }
                finish();
            }
        }

        @Override
        public void onClick(View v) {
            int vid = v.getId();
            if (vid ==R.id.mk__iv_close){
                if (helper!=null){
                    helper.onAdClosed(null);
                }
                finish();
            } else if (vid == R.id.mk__iv_fullscreen){
                // Tapping the image reports leaving the app and opens the target URL with
                // ACTION_VIEW, but it does not finish this activity.
                if (helper!=null){
                    helper.onAdLeftApplication(null);
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(advInfo.getTargetUrl()));
                v.getContext().startActivity(i);
            }
        }
    }
}
