/*
 * Drives the ad code against MKBackendStandIn, seeded over HTTP. seed posts a slot setup, two
 * image campaigns and a match duration. NMXApp's sync copies them into the local ad database and
 * MKAdvExtension, and awaitSync waits for that before each test uses them. The tests cover the
 * banner and full screen waterfalls, the delay before the close button shows, the case with no
 * setup, and campaign choice by weight and density. Backend state is shared by the whole class:
 * the test that clears it reseeds in its finally block, and clearBackend resets it after all
 * tests. The public static helpers let other tests reach synced ads or pass through a full screen.
 */
package eu.zentetix.mkbaas.adv;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.zentetix.mkbaas.adv.adapters.MKCrosspromoFullScreenAdapter.MKCrosspromoFullScreenActivity;
import eu.zentetix.mkbaas.adv.model.MKAdvSetup;
import eu.zentetix.mkbaas.adv.model.MKBannerInfo;
import eu.zentetix.mkbaas.adv.model.MKDatabaseAdvInfo;
import eu.zentetix.mkbaas.backend.MKBackendStandIn;
import eu.zentetix.mkbaas.core.MKAdvExtension;
import eu.zentetix.mkbaas.core.MKAppInstance;
import eu.zentetix.mkbaas.core.MKCollection;
import eu.zentetix.numix.NMXApp;
import eu.zentetix.numix.NMXTestBase;
import eu.zentetix.numix.R;
import eu.zentetix.numix.activity.NMXMainActivity;
import eu.zentetix.numix.fragment.NMXEndGameFragment;
import eu.zentetix.numix.game.NMXGameData;
import eu.zentetix.numix.start.NMXHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: the ad setup and cross-promo campaigns synced from the backend, the banner and the
 * interstitial waterfalls (AdMob answers no fill, then cross-promo), and their rules.
 */
public class MKAdsTest extends NMXTestBase {

    /**
     * The slot id that is posted in the setup and passed to loadAd; awaitSync waits until the
     * setup map holds it.
     */
    public static final String SLOT = "main_slot";

    /**
     * The backend as the game's maker sets it up: the slot's setup (AdMob, then cross-promo), a
     * banner and a full screen campaign whose images are uploaded files, and a 31 s match so the
     * training game preloads its interstitial at the 30 s tick.
     */
    @BeforeClass
    public static void seed() throws IOException {
        // Reset right after start, so the sync finds exactly the rows posted below and the local
        // campaign count reaches 2.
        startBackend();
        MKBackendStandIn.reset();
        // Both orders list provider 0 and then provider 2. The waterfall test checks that they
        // come back as the integers [0, 2], that 0 is the AdMob provider and that 2 is
        // cross-promo.
        post("setup_android", "{\"slot_id\":\"" + SLOT + "\",\"banner_networks_adv_order\":[0,2],"
                + "\"intertitial_networks_adv_order\":[0,2],\"0_admob_banner_id\":\"b1\",\"0_admob_interstitial_id\":\"i1\"}");
        // The two images differ in height, 50 and 480, so a test can tell from the shown bitmap
        // which campaign's image it got.
        upload("ban.png", 320, 50);
        upload("full.png", 320, 480);
        // peso is the weight in the random campaign choice; only file_name_hdpi is set, which is
        // the name chosen when mk__adv_density is 3.
        post("banner_android", "{\"adv_type\":\"banner\",\"lingua\":\"en\",\"peso\":3,\"target_url\":\"http://example.com/b\","
                + "\"nome_campagna\":\"c1\",\"file_name_hdpi\":\"ban.png\"}");
        post("banner_android", "{\"adv_type\":\"fullscreen\",\"lingua\":\"en\",\"peso\":1,\"target_url\":\"http://example.com/f\","
                + "\"nome_campagna\":\"c2\",\"file_name_hdpi\":\"full.png\"}");
        post("costanti", "{\"idCostant\":\"MATCH_DURATA\",\"costant\":31}");
    }

    @AfterClass
    public static void clearBackend() {
        resetBackend();
    }

    private static void post(String path, String json) throws IOException {
        // Every seeding request goes through send, so each one carries the secret and must be
        // answered with 200.
        send(path, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void upload(String name, int width, int height) throws IOException {
        // A blank RGB image of the given size encoded as PNG; only its dimensions matter to the
        // tests.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A hand-built multipart body with boundary b: one part named file that carries the file
        // name and the PNG bytes, then the closing boundary. ISO-8859-1 writes each header
        // character as one byte.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        ImageIO.write(image, "png", body);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // The file name also appears in the path, the same name the campaign rows give in
        // file_name_hdpi.
        send("files/" + name, "multipart/form-data; boundary=b", body.toByteArray());
    }

    private static void send(String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(NMXHost.stringResource("mk_baas_url") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("secret", NMXHost.stringResource("mk_baas_secret"));
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // Any status other than 200 fails the calling seed at once, so a rejected row stops the
        // seeding instead of surfacing later as a sync that never completes.
        assertEquals(200, c.getResponseCode());
    }

    private static long storedCampaigns() {
        // A helper is opened and closed on each call because settleUntil polls this repeatedly.
        MKAdvDatabaseHelper helper = new MKAdvDatabaseHelper(RuntimeEnvironment.getApplication());
        try {
            // Counts all stored campaign rows, banner and full screen alike, since full screens
            // are deleted through the same DAO below; the two seeded rows give 2.
            return helper.getBannerInfoDao().countOf();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            helper.close();
        }
    }

    /** Waits for the sync that NMXApp started: the slot's setup, both campaigns and the match duration stored. */
    public static void awaitSync() {
        // All three conditions must hold together, because the campaigns, the setup and the
        // constants may arrive at different times.
        settleUntil(() -> storedCampaigns() == 2 && MKAdvExtension.getSetup().containsKey(SLOT)
                && NMXApp.getInstance().getConfigManager().getMatchDuration() == 31);
    }

    /** The cross-promo full screen that the game asked for, opened over the paused game. */
    public static ActivityController<MKCrosspromoFullScreenActivity> openFullScreen(ActivityController<NMXMainActivity> main) {
        // getNextStartedActivity removes the intent from the queue, so the caller cannot read it a
        // second time.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MKCrosspromoFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The main activity is paused before the ad activity is set up, the order that starting
        // another activity produces.
        main.pause();
        return Robolectric.buildActivity(MKCrosspromoFullScreenActivity.class, intent).setup();
    }

    /** Closes the full screen once its close shows, optionally after clicking the ad, back to the game. */
    public static void closeFullScreen(ActivityController<MKCrosspromoFullScreenActivity> ad,
                                       ActivityController<NMXMainActivity> main, boolean click) {
        // Four seconds of looper time: the close button is still invisible after three seconds, as
        // the full screen test checks, and visible after four.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        if (click)
            ad.get().findViewById(R.id.mk__iv_fullscreen).performClick();
        ad.get().findViewById(R.id.mk__iv_close).performClick();
        // The close click alone must finish the ad. Its remaining lifecycle is then driven by hand
        // and the game resumed.
        assertTrue(ad.get().isFinishing());
        ad.pause().stop().destroy();
        main.resume();
        settle();
    }

    /** Answers OK to the game's "an ad opens now" offer, then follows the ad. */
    public static void acceptOfferAndFollowAd(ActivityController<NMXMainActivity> main, boolean click) {
        // Settles first so the offer dialog is already showing when it is taken as the latest
        // dialog.
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        closeFullScreen(openFullScreen(main), main, click);
    }

    /** The height of the image shown: 50 for the banner campaign's, 480 for the full screen's. */
    private static int imageHeight(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
    }

    @Test
    public void freePlayerSeesTheCrossPromoBannerAfterAdMobNoFill() throws Exception {
        awaitSync();
        NMXMainActivity activity = startMain();
        // The banner view is the container's first child and its image is the banner's first
        // child. A height of 50 means the cross-promo banner was shown after AdMob gave no fill.
        MKBannerView banner = (MKBannerView) ((ViewGroup) activity.findViewById(R.id.nmx__fl__banner_container)).getChildAt(0);
        ImageView image = (ImageView) banner.getChildAt(0);
        assertEquals(50, imageHeight(image));

        image.performClick();
        // The click starts an ACTION_VIEW intent whose data is the banner campaign's target_url.
        Intent target = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("http://example.com/b", target.getDataString());

        // the banner rotates after a minute, on the same slot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        // There is only one banner campaign, so after the rotation the same 50-pixel-high image is
        // expected again.
        assertEquals(50, imageHeight((ImageView) banner.getChildAt(0)));
    }

    @Test
    public void trainingGameEndsWithTheCrossPromoFullScreen() throws Exception {
        awaitSync();
        ActivityController<NMXMainActivity> main = Robolectric.buildActivity(NMXMainActivity.class).setup();
        settle();
        NMXMainActivity activity = main.get();
        activity.findViewById(R.id.tv__main_menu__training).performClick();
        settle();
        ViewPager tutorial = (ViewPager) activity.findViewById(R.id.vp__welcome);
        // The tutorial is skipped by moving its pager to the last page before play is pressed.
        tutorial.setCurrentItem(tutorial.getAdapter().getCount() - 1);
        activity.findViewById(R.id.tv__play).performClick();
        settle();
        activity.findViewById(R.id.fl__game_overlay).performClick();
        // With a 31 s match, the interstitial is preloaded at the 30 s tick and started when the
        // game ends. The wait uses peek, so openFullScreen can still take the intent.
        settleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        ActivityController<MKCrosspromoFullScreenActivity> ad = openFullScreen(main);
        assertEquals(480, imageHeight((ImageView) ad.get().findViewById(R.id.mk__iv_fullscreen)));
        View close = ad.get().findViewById(R.id.mk__iv_close);
        // Times are measured on Robolectric's looper clock, not on wall time: still invisible at 3
        // s, visible by 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());
        ad.get().findViewById(R.id.mk__iv_fullscreen).performClick();
        // A click on the image opens the full screen campaign's target_url.
        assertEquals("http://example.com/f", shadowOf(ad.get()).getNextStartedActivity().getDataString());

        closeFullScreen(ad, main, false);
        // Once the ad is closed and the game resumed, the end game screen is the one shown.
        assertTrue(shownFragment(activity) instanceof NMXEndGameFragment);
    }

    @Test
    public void withNoSetupTheGameRunsWithoutAds() throws Exception {
        awaitSync();
        try {
            // Clearing the backend and calling init again starts a fresh sync that empties the
            // setup map. The finally block reseeds, so later tests find the shared data again.
            resetBackend();
            MKAppInstance.sharedInstance().init(NMXApp.getInstance(), NMXHost.stringResource("mk_baas_secret"),
                    NMXHost.stringResource("mk_baas_url"), new MKAdvExtension());
            settleUntil(() -> MKAdvExtension.getSetup().isEmpty());

            ActivityController<NMXMainActivity> main = Robolectric.buildActivity(NMXMainActivity.class).setup();
            settle();
            NMXMainActivity activity = main.get();
            MKBannerView banner = (MKBannerView) ((ViewGroup) activity.findViewById(R.id.nmx__fl__banner_container)).getChildAt(0);
            // With no setup for the slot, the banner loads nothing and stays without children.
            assertEquals(0, banner.getChildCount());

            activity.showTrainingGameFragment(NMXGameData.newGame(NMXGameData.NMXGameType.LOCAL, activity.getConfigManager()));
            settle();
            activity.findViewById(R.id.fl__game_overlay).performClick();
            settleUntil(() -> shownFragment(activity) instanceof NMXEndGameFragment);
            // Null means no full screen was started when the game ended.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            seed();
        }
    }

    @Test
    public void waterfallFollowsTheSetupOrderReadAsIntegers() throws Exception {
        awaitSync();
        MKAdvSetup setup = MKAdvExtension.getSetup().get(SLOT);
        // equals with Arrays.asList(0, 2) holds only if the JSON numbers were read as Integer, not
        // as Long or Double.
        assertEquals(Arrays.asList(0, 2), setup.getBannerNetworkOrderArrayList());
        assertEquals(Arrays.asList(0, 2), setup.getFullscreenNetworkOrderArrayList());

        final List<String> events = new ArrayList<>();
        MKFullScreenListener listener = new MKFullScreenListener() {
            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdFailedToLoad() {
                events.add("failed");
            }
        };
        MKFullScreen fullScreen = new MKFullScreen(RuntimeEnvironment.getApplication());
        fullScreen.setListener(listener);
        fullScreen.loadAd(SLOT);
        // Right after loadAd, provider 0 is current; its no-fill answer is handled during settle,
        // which moves the waterfall on to provider 2.
        assertEquals(MKAdvNetworkProvider.TYPE_FULLSCREEN_GOOGLE_ADMOB, fullScreen.getCurrentAdvNetworkProvider());
        settle();
        assertEquals(MKAdvNetworkProvider.TYPE_FULLSCREEN_MIA_CROSSPROMO, fullScreen.getCurrentAdvNetworkProvider());
        assertTrue(fullScreen.isLoaded());
        // Exactly one loaded event: the AdMob no-fill does not reach the listener, only the
        // outcome of the whole waterfall does.
        assertEquals(Collections.singletonList("loaded"), events);
        // a second load on the same object runs the waterfall again from its head
        fullScreen.loadAd(SLOT);
        settle();
        assertEquals(Arrays.asList("loaded", "loaded"), events);

        // provider 1 has no adapter: both waterfalls pass over it to cross-promo
        MKCollection row = new MKCollection("setup_android");
        row.put("banner_networks_adv_order", Arrays.asList(1, 2));
        row.put("intertitial_networks_adv_order", Arrays.asList(1, 2));
        // Put straight into the setup map, with no backend round trip; the finally block removes
        // it again.
        MKAdvExtension.getSetup().put("other_slot", row.<MKAdvSetup>extractMKObject(MKAdvSetup.class));
        try {
            MKBannerView banner = new MKBannerView(RuntimeEnvironment.getApplication());
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
            banner.loadAd("other_slot");
            settle();
            assertEquals(50, imageHeight((ImageView) banner.getChildAt(0)));
            events.clear();
            fullScreen = new MKFullScreen(RuntimeEnvironment.getApplication());
            fullScreen.setListener(listener);
            fullScreen.loadAd("other_slot");
            // No settle before this check, because for this slot the loaded event has already
            // arrived by the time loadAd returns.
            assertEquals(Collections.singletonList("loaded"), events);
        } finally {
            MKAdvExtension.getSetup().remove("other_slot");
        }

        // with no full screen campaign the waterfall ends and the caller hears of it
        MKAdvDatabaseHelper helper = new MKAdvDatabaseHelper(RuntimeEnvironment.getApplication());
        // Only the local full screen rows are deleted; the backend keeps its copy.
        helper.getBannerInfoDao().delete(helper.getFullscreeens(RuntimeEnvironment.getApplication()));
        helper.close();
        events.clear();
        fullScreen = new MKFullScreen(RuntimeEnvironment.getApplication());
        fullScreen.setListener(listener);
        fullScreen.loadAd(SLOT);
        settle();
        assertFalse(fullScreen.isLoaded());
        // Not loaded and a single failed event: the waterfall ran out after cross-promo found no
        // full screen campaign.
        assertEquals(Collections.singletonList("failed"), events);
    }

    @Test
    public void campaignChoiceByWeightAndDensity() {
        // The third argument is the weight: 3 for heavy, 1 for light and 0 for off.
        MKDatabaseAdvInfo heavy = new MKDatabaseAdvInfo("u", new byte[0], 3, "en", 0, "h", "banner", "c");
        MKDatabaseAdvInfo light = new MKDatabaseAdvInfo("u", new byte[0], 1, "en", 0, "l", "banner", "c");
        MKDatabaseAdvInfo off = new MKDatabaseAdvInfo("u", new byte[0], 0, "en", 0, "o", "banner", "c");
        int heavyDraws = 0;
        for (int i = 0; i < 4000; i++) {
            // off comes first in the list, so a draw that did not skip weight 0 would be caught by
            // assertNotSame.
            MKDatabaseAdvInfo drawn = MKAdvUtils.getRandomAdvInfo(Arrays.asList(off, heavy, light));
            assertNotSame(off, drawn);
            heavyDraws += drawn == heavy ? 1 : 0;
        }
        // Weight 3 out of a total of 4 gives an expected 3000 of 4000 draws. The standard
        // deviation is sqrt(4000 × 0.75 × 0.25) ≈ 27.4, so the delta of 200 is more than seven
        // deviations.
        assertEquals(3000, heavyDraws, 200);
        // Both an empty list and a list whose only weight is 0 give null.
        assertNull(MKAdvUtils.getRandomAdvInfo(Collections.<MKDatabaseAdvInfo>emptyList()));
        assertNull(MKAdvUtils.getRandomAdvInfo(Collections.singletonList(off)));

        // mk__adv_density is 3: hdpi, else xhdpi, else mdpi
        assertEquals("h", fileFor("m", "h", "x"));
        // An empty hdpi name counts as missing, so xhdpi is chosen; when both hdpi and xhdpi are
        // null, mdpi is chosen.
        assertEquals("x", fileFor("m", "", "x"));
        assertEquals("m", fileFor("m", null, null));
    }

    private static String fileFor(String mdpi, String hdpi, String xhdpi) {
        MKCollection row = new MKCollection("banner_android");
        row.put("file_name_mdpi", mdpi);
        row.put("file_name_hdpi", hdpi);
        row.put("file_name_xhdpi", xhdpi);
        MKBannerInfo info = row.extractMKObject(MKBannerInfo.class);
        return info.getBestFittingFilename(RuntimeEnvironment.getApplication());
    }
}
