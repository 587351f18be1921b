/*
 * Reports app usage to three back ends: Google Analytics through the APP tracker, MKBaas through
 * MKAnalyticsExtension, and Answers. Screen views and events go to Google Analytics with custom
 * dimension 1 set to premiumUser or freeUser. Events are also sent to MKBaas as a category with an
 * action-to-label map, and to Answers as a custom event named after the action. Button clicks skip
 * Answers, and the two purchase methods report to Answers alone. onStart and onStop open and close
 * the MKBaas analytics session.
 */
package eu.zentetix.numix.helper;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.zentetix.mkbaas.core.MKAnalyticsExtension;
import eu.zentetix.numix.AnalyticsTrackers;
import eu.zentetix.numix.NMXApp;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

/**
 * Classe per la gestione di Google Analytics, Answers e MKBaas.
 *
 */
public class NMXAnalyticsHelper {

    /**
     * Category and action names meant for the logEvent calls.
     */
    public static final String ACTION_GAIN_CREDITS = "gain_credits";

    public static final String CAT_CREDITS = "credits";
    public static final String CAT_ADV = "adv";

    /**
     * Any Exception from tracker initialization is swallowed, so construction does not fail on it;
     * getTracker later relies on that initialization having worked.
     */
    public NMXAnalyticsHelper(Context context) {
        try {
            AnalyticsTrackers.initialize(context);
        } catch (Exception e) {}
    }

    /**
     * Restituisci la dimensione
     *
     * @return
     */
    private static String getDimension() {
        // Premium status is read on every call, so each hit carries the user's current tier rather
        // than the tier at startup.
        return NMXApp.getInstance().isPremium() ? "premiumUser" : "freeUser";
    }

    /**
     * Restituisci il tracker
     *
     * @return
     */
    public synchronized Tracker getTracker() {
        AnalyticsTrackers.Target trackerOption = AnalyticsTrackers.Target.APP;
        Tracker tracker = AnalyticsTrackers.getInstance().get(trackerOption);
        // Advertising id collection is switched on every time the tracker is fetched, so every hit
        // sent from this class has it enabled.
        tracker.enableAdvertisingIdCollection(true);
        return tracker;
    }

    /**
     * Avvia la sessione di analytics di MKBaas
     */
    public void onStart() {
        MKAnalyticsExtension.sharedInstance().onStart();
    }

    /**
     * Ferma la sessione di analytics di MKBaas
     */
    public void onStop() {
        MKAnalyticsExtension.sharedInstance().onStop();
    }

    /**
     * Registra la visualizzazione di una schermata
     *
     * @param screenName
     */
    public void logScreen(String screenName) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, getDimension()).build());
        }

        // The screen name fills both the content id and the content name of the Answers view.
        ContentViewEvent cve = new ContentViewEvent();
        cve.putContentId(screenName);
        cve.putContentType("screen_view");
        cve.putContentName(screenName);
        Answers.getInstance().logContentView(cve);
    }

    /**
     * Crea un evento
     *
     * @param category
     * @param action
     * @param label
     */
    public void logEvent(String category, String action, String label) {
        Tracker tracker = getTracker();

        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder(category, action).setCustomDimension(1, getDimension()).setLabel(label).build());
        }

        // MKBaas gets the action as the map key and the label as its value, with a count of 1;
        // with category "credits", action "gain_credits" and label "ok", it records
        // {gain_credits=ok} under "credits".
        HashMap<String, String> segmentation = new HashMap<>();
        segmentation.put(action, label);
        MKAnalyticsExtension.sharedInstance().getTracker().recordEvent(category, segmentation, 1);


        // Answers receives the action as the event name and the label as "result"; the category is
        // not sent to Answers.
        CustomEvent ce = new CustomEvent(action);
        ce.putCustomAttribute("result", label);
        Answers.getInstance().logCustom(ce);
    }

    public void logEvent(String category, String action, String label, int value) {
        Tracker tracker = getTracker();

        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder(category, action).setValue(value).setCustomDimension(1, getDimension()).setLabel(label).build());
        }

        HashMap<String, String> segmentation = new HashMap<>();
        segmentation.put(action, label);
        MKAnalyticsExtension.sharedInstance().getTracker().recordEvent(category, segmentation, 1, value);

        // Same as the three-argument overload, with the value added to the Google Analytics hit,
        // to the MKBaas record and as an Answers "value" attribute.
        CustomEvent ce = new CustomEvent(action);
        ce.putCustomAttribute("result", label);
        ce.putCustomAttribute("value", value);
        Answers.getInstance().logCustom(ce);
    }


    /**
     * Category "UX" and action "click" are fixed; only the label varies.
     */
    public void logButtonClick(String label) {
        Tracker tracker = getTracker();

        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder("UX", "click").setCustomDimension(1, getDimension()).setLabel(label).build());
        }

        HashMap<String, String> segmentation = new HashMap<>();
        segmentation.put("click", label);
        MKAnalyticsExtension.sharedInstance().getTracker().recordEvent("UX", segmentation, 1);
    }

    public void logPurchase(String sku, float price, Currency currency) {
        StartCheckoutEvent sce = new StartCheckoutEvent();
        sce.putCustomAttribute("sku", sku);
        sce.putItemCount(1);
        // new BigDecimal(float) keeps the float's exact binary value, so 0.99f is recorded as
        // 0.9900000095367431640625.
        sce.putTotalPrice(new BigDecimal(price));
        Answers.getInstance().logStartCheckout(sce);
    }

    /**
     * Builds the same Answers start-checkout event as logPurchase.
     */
    public void logCheckout(String sku, float price, Currency currency) {
        StartCheckoutEvent sce = new StartCheckoutEvent();
        sce.putCustomAttribute("sku", sku);
        sce.putItemCount(1);
        sce.putTotalPrice(new BigDecimal(price));
        Answers.getInstance().logStartCheckout(sce);
    }
}
