/*
 * Offers the player, before an online match, three choices: watch an interstitial ad to earn a
 * temporary sum, play without it, or open the premium screen. The game data (as Gson JSON) and the
 * match id come from the fragment arguments and are passed on to the online game screen. An ad
 * starts loading as soon as the view is built. Its listener only raises the adOpened and adClicked
 * flags. onResume reads those flags when the player comes back from the ad: a click grants the sum
 * and starts the match, while an opened but unclicked ad only shows an apology.
 */
package eu.zentetix.numix.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import eu.zentetix.mkbaas.adv.MKFullScreen;
import eu.zentetix.mkbaas.adv.MKFullScreenListener;
import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.game.NMXGameData;

/**
 * Fragmento en el que se le da la opción al usuario de ver un anuncio para obtener
 * una suma temporal y la opción de continuar sin obtener esta suma.
 */
public class NMXEnableSumFragment extends NMXAbstractFragment implements View.OnClickListener {
    private NMXGameData gameData;
    /**
     * Read from the arguments with -1 when the key is absent.
     */
    private int matchStatus;
    private String matchId;
    /**
     * Replaced by a fresh instance whenever the player asks for the ad before it has finished
     * loading.
     */
    private MKFullScreen mkFullScreen;
    /**
     * Set by the ad listener callbacks and reset to false by onResume once acted upon.
     */
    private boolean adOpened;
    private boolean adClicked;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__enable_sum, container, false);
        v.findViewById(R.id.tv__get_sum_free).setOnClickListener(this);
        v.findViewById(R.id.tv__play_anyway).setOnClickListener(this);
        v.findViewById(R.id.tv__get_sum_premium).setOnClickListener(this);

        // All three buttons share the activity's touch listener for the button sound, in addition
        // to this fragment's click handling.
        v.findViewById(R.id.tv__get_sum_free).setOnTouchListener(getNMXActivity().getButtonSoundListener());

        v.findViewById(R.id.tv__play_anyway).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__get_sum_premium).setOnTouchListener(getNMXActivity().getButtonSoundListener());

        // The arguments must hold the serialized game data; it is kept so any exit path can hand
        // it to the next screen.
        gameData = new Gson().fromJson(getArguments().getString("ARG__GAME_DATA"), NMXGameData.class);
        matchStatus = getArguments().getInt("ARG__MATCH_STATUS", -1);
        matchId = getArguments().getString("ARG__MATCH_ID");
        // Loading starts here, not on tap, so the ad has time to be ready when the player asks for
        // it.
        mkFullScreen = new MKFullScreen(getNMXActivity());
        NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "begin_load_interstitial", getString(getScreenNameResourceId()));
        // onAdLeftApplication marks a click, because it fires when the ad sends the user out of
        // the app; onAdOpened alone only marks a view.
        mkFullScreen.setListener(new MKFullScreenListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                adOpened = true;

            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                adClicked = true;
            }
        });
        mkFullScreen.loadAd(getString(R.string.mia_slot_id));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // adClicked wins over adOpened: an ad that was opened and then clicked grants the sum, and
        // the flag is reset so a later resume does not grant it twice.
        if (adClicked) {
            NMXApp.getInstance().getAnalyticsHelper().logEvent("enable_temp_sum", "get_temp_sum", "interstitial_clicked");
            adClicked = false;
            getNMXActivity().enableTempSumHelper();
            getNMXActivity().showOnlineGameFragment(gameData, matchId);
        } else if (adOpened) {
            adOpened = false;
            new AlertDialog.Builder(getNMXActivity())
                    .setMessage(R.string.sorry_sum)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv__play_anyway:  //Go to the match
                getNMXActivity().showOnlineGameFragment(gameData, matchId);
                break;
            case R.id.tv__get_sum_free: //Shows interstitial
                // The tap is logged before checking readiness, so analytics counts every request,
                // including ones with no ad available.
                NMXApp.getInstance().getAnalyticsHelper().logEvent("enable_temp_sum", "get_temp_sum", "click");

                if (mkFullScreen != null && mkFullScreen.isLoaded()) {
                    // Non-cancelable, so the only way out is OK, which shows the ad; the message
                    // is formatted with the "COINS_FREE" config value.
                    new AlertDialog.Builder(getNMXActivity())
                            .setCancelable(false)
                            .setMessage(getString(R.string.adv_click_sum, getNMXActivity().getConfigManager().getValue("COINS_FREE")))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NMXApp.getInstance().getAnalyticsHelper().logEvent("enable_temp_sum", "get_temp_sum", "interstitial_opened");
                                    NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "show_interstitial", NMXAbstractFragment.getNMXActivity().getString(getScreenNameResourceId()));
                                    mkFullScreen.showAd();
                                }
                            })
                            .show();
                } else {
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("enable_temp_sum", "get_temp_sum", "interstitial_not_ready");
                    new AlertDialog.Builder(getNMXActivity())
                            .setMessage(R.string.no_adv)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    // The old instance is dropped and a new one loaded with an equivalent listener
                    // that sets the same two fields, so a later tap can find an ad ready.
                    mkFullScreen = new MKFullScreen(getNMXActivity());
                    NMXApp.getInstance().getAnalyticsHelper().logEvent("adv", "begin_load_interstitial", getNMXActivity().getString(getScreenNameResourceId()));
                    mkFullScreen.setListener(new MKFullScreenListener() {
                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            adOpened = true;

                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                            adClicked = true;
                        }
                    });
                    mkFullScreen.loadAd(getString(R.string.mia_slot_id));
                }

                break;
            case R.id.tv__get_sum_premium:  //Go to premium fragment
                getNMXActivity().showPremiumFragment();
                NMXApp.getInstance().getAnalyticsHelper().logEvent("show_premium_fragment", "enable_sum_fragment", "click");
                break;
        }
    }

    /**
     * The resolved screen name is used as the label on the ad analytics events above.
     */
    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__enable_sum;
    }
}
