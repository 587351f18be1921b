/*
 * Shows the info menu with three buttons: contact by email, rate the app in the store, and
 * credits. Each button gets this click listener and the activity's touch listener for its button
 * sound. Contact and rate clicks log an analytics event, then hand off to a mail app or the store,
 * while credits asks the activity to show the credits screen. Back returns to the main menu.
 */
package eu.zentetix.numix.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.R;
import eu.zentetix.numix.util.NMXUtils;

public class NMXInfoMenuFragment extends NMXAbstractFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__info_menu, container, false);
        v.findViewById(R.id.tv__info_menu__contact_us).setOnClickListener(this);
        v.findViewById(R.id.tv__info_menu__credits).setOnClickListener(this);
        v.findViewById(R.id.tv__info_menu__vote_us).setOnClickListener(this);
        v.findViewById(R.id.tv__info_menu__contact_us).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__info_menu__credits).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        v.findViewById(R.id.tv__info_menu__vote_us).setOnTouchListener(getNMXActivity().getButtonSoundListener());
        TextView view = (TextView) v.findViewById(R.id.tv__title);
        ImageView titleImageView = (ImageView) v.findViewById(R.id.iv__wc_title);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The braces give this case its own scope for the intent and version locals.
            case R.id.tv__info_menu__contact_us: {
                NMXApp.getInstance().getAnalyticsHelper().logEvent("button", "info_fragment", "contact_us");
                // SENDTO with a mailto URI offers only email apps; the address comes from a string
                // resource.
                Intent i = new Intent(Intent.ACTION_SENDTO,
                                      Uri.fromParts("mailto", getString(R.string.email_contact), null));
                String version;
                String versionCode;
                try {
                    // A failed package lookup also lands in the catch below, and then no mail is
                    // started.
                    PackageInfo pInfo = getNMXActivity().getPackageManager()
                            .getPackageInfo(getNMXActivity().getPackageName(), 0);
                    version = pInfo.versionName;
                    // The subject gets the version name plus a string such as 12 - Maker - Model -
                    // 13, built from the version code, device maker, model and Android release.
                    versionCode = pInfo.versionCode + " - " + Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE;
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_subject, version, versionCode));
                    startActivity(i);
                } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                    // No email app on the device: the tap does nothing.
                    e.printStackTrace();
                }
            }
            break;
            case R.id.tv__info_menu__vote_us:
                NMXApp.getInstance().getAnalyticsHelper().logEvent("button", "info_fragment", "vote_us");
                NMXUtils.openMarket(getNMXActivity());
                break;
            case R.id.tv__info_menu__credits:
                getNMXActivity().showCreditsFragment();
                break;
        }
    }

    @Override
    public boolean onBackPressed(boolean ignore) {
        getNMXActivity().showMainMenuFragment();
        return true;
    }

    @Override
    protected int getScreenNameResourceId() {
        return R.string.screen__info_menu;
    }

}
