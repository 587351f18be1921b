/*
 * Holds the per-app ad setup read from the "setup_android" collection. MKFieldAnnotation binds
 * each field to a backend key that is spelled differently from the Java name. The class exposes
 * only getters and has no setters.
 */
package eu.zentetix.mkbaas.adv.model;

import eu.zentetix.mkbaas.core.MKObject;
import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;

import java.util.ArrayList;

/**
 * The annotation values name the backend collection and keys, so they keep the backend spelling,
 * numeric prefixes included, whatever the Java field is called.
 */
@MKCollectionAnnotation(collectionName = "setup_android")
public class MKAdvSetup extends MKObject {

    @MKFieldAnnotation(fieldName = "app_id")
    private String appId;

    @MKFieldAnnotation(fieldName = "slot_id")
    private String slotId;

    @MKFieldAnnotation(fieldName = "0_admob_interstitial_id")
    private String adMobInterstitialId;

    @MKFieldAnnotation(fieldName = "0_admob_banner_id")
    private String adMobBannerId;

    @MKFieldAnnotation(fieldName = "1_admarvel_intertitial_partner_id")
    private String adMarvelInterstitialPartnerId;

    @MKFieldAnnotation(fieldName = "1_admarvel_interstitial_site_id")
    private String adMarvelInterstitialSiteId;

    @MKFieldAnnotation(fieldName = "1_admarvel_banner_partner_id")
    private String adMarvelBannerPartnerId;

    @MKFieldAnnotation(fieldName = "1_admarvel_banner_site_id")
    private String adMarvelBannerSiteId;

    /**
     * Ordered integer lists for banner and full-screen network order; the getters return the
     * stored lists themselves, so callers share them.
     */
    @MKFieldAnnotation(fieldName = "banner_networks_adv_order")
    private ArrayList<Integer> bannerNetworkOrderArrayList;

    @MKFieldAnnotation(fieldName = "intertitial_networks_adv_order")
    private ArrayList<Integer> fullscreenNetworkOrderArrayList;

    /**
     * The constructor sets no fields, and there are no setters, so the values are filled by means
     * outside this class.
     */
    public MKAdvSetup() {
    }

    public String getAppId() {
        return appId;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getAdMobInterstitialId() {
        return adMobInterstitialId;
    }

    public String getAdMobBannerId() {
        return adMobBannerId;
    }

    public ArrayList<Integer> getBannerNetworkOrderArrayList() {
        return bannerNetworkOrderArrayList;
    }

    public ArrayList<Integer> getFullscreenNetworkOrderArrayList() {
        return fullscreenNetworkOrderArrayList;
    }

    public String getAdMarvelBannerPartnerId() {
        return adMarvelBannerPartnerId;
    }

    public String getAdMarvelBannerSiteId() {
        return adMarvelBannerSiteId;
    }

    public String getAdMarvelInterstitialPartnerId() {
        return adMarvelInterstitialPartnerId;
    }

    public String getAdMarvelInterstitialSiteId() {
        return adMarvelInterstitialSiteId;
    }
}
