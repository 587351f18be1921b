/*
 * Shows an in-house cross-promotion banner chosen from banners stored in the local database. init
 * reads that list once; getAdView creates a full-size ImageView and keeps the tracked helper;
 * loadAd picks a random entry, shows its bitmap and wires its click to the target URL. loadAd then
 * reports the ad as loaded and opened with the campaign name, and schedules a reload after one
 * minute. The calls must run in the order init, getAdView, loadAd, because loadAd uses the list
 * and the view set by the first two.
 */
package eu.zentetix.mkbaas.adv.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.zentetix.mkbaas.adv.MKAdvDatabaseHelper;
import eu.zentetix.mkbaas.adv.MKAdvNetworkProvider;
import eu.zentetix.mkbaas.adv.MKAdvUtils;
import eu.zentetix.mkbaas.adv.MKBannerAdapter;
import eu.zentetix.mkbaas.adv.MKBannerView;
import eu.zentetix.mkbaas.adv.model.MKAdvSetup;
import eu.zentetix.mkbaas.adv.model.MKDatabaseAdvInfo;
import eu.zentetix.mkbaas.core.Log;
import eu.zentetix.mkbaas.core.MKTrackedBannerHelper;

import java.util.HashMap;
import java.util.List;

public class MKCrosspromoBannerAdapter extends MKBannerAdapter {

    /**
     * Filled once by init from the database and not refreshed later.
     */
    private List<MKDatabaseAdvInfo> advInfos;
    private ImageView imageView;
    /**
     * Stays null until getAdView runs; until then every event report is skipped.
     */
    private MKTrackedBannerHelper helper;

    public void init(Context context){
        // The database helper is closed right after the banner list is read.
        MKAdvDatabaseHelper dbHelper = new MKAdvDatabaseHelper(context);
        advInfos = dbHelper.getBanners(context);
        dbHelper.close();
    }

    public void loadAd(final MKBannerView bannerView){
        final MKDatabaseAdvInfo advInfo = MKAdvUtils.getRandomAdvInfo(advInfos);
        // A missing pick is reported as a failure only when a helper exists.
        if (advInfo==null && helper!=null){
            helper.onAdFailedToLoad(null);
        }
        if (advInfo!=null) {
            try {
                Bitmap media = advInfo.createBitmap();
                imageView.setImageBitmap(media);
                // A click handler is attached only for a non-empty target URL.
                if (advInfo.getTargetUrl()!=null && !advInfo.getTargetUrl().isEmpty()) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(advInfo.getTargetUrl()));
                            // Opens the URL with ACTION_VIEW from the clicked view's context, then
                            // reports that the user left the app.
                            v.getContext().startActivity(intent);
                            if (helper != null) helper.onAdLeftApplication(null);
                        }
                    });
                }
                if (helper != null) {
                    // Reports loaded and then opened, and attaches the campaign name as extra
                    // segmentation for tracking.
                    helper.onAdLoaded(null);
                    HashMap<String, String> extraSegmentation = new HashMap<>();
                    extraSegmentation.put("campaign_name", advInfo.getCampaignName());
                    helper.onAdOpened(extraSegmentation);
                }
                // After 60000 ms, one minute, the banner view's queue is reset and it loads again,
                // so a new random banner is shown. This runs only if everything above succeeded.
                bannerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("RELOAD AD");
                        bannerView.resetQueue();
                        bannerView.loadAd();
                    }
                }, 60000);
            }
            catch (Exception e){
                // Any exception while building or showing the bitmap is reported as a load
                // failure, and no reload is scheduled.
                if (helper!=null) helper.onAdFailedToLoad(null);
            }
        }
    }

    public View getAdView(MKAdvSetup setup, Context context, MKTrackedBannerHelper helper){

        this.helper = helper;

        // The image fills its parent in both directions.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView imageViewHolder = new ImageView(context);
        imageViewHolder.setLayoutParams(layoutParams);
        imageViewHolder.requestLayout();
        imageView = imageViewHolder;
        return imageView;

    }

    public MKAdvNetworkProvider getAdvNetworkProvider(){
        return  MKAdvNetworkProvider.TYPE_BANNER_MIA_CROSSPROMO;
    }

    public void destroy(){
        // After this, a loadAd call throws inside its try block and is reported as a failure.
        imageView = null;
    }
}
