/*
 * Maps each pair of ad network and ad format to the adapter class that serves it, and looks these
 * up by the numeric network code stored in a waterfall setup. A network's code comes from the
 * nested AdvProvider, so the banner and fullscreen constants of one network share it.
 */
package eu.zentetix.mkbaas.adv;

import eu.zentetix.mkbaas.adv.adapters.AdmobBannerAdapter;
import eu.zentetix.mkbaas.adv.adapters.AdmobFullScreenAdapter;
import eu.zentetix.mkbaas.adv.adapters.MKCrosspromoBannerAdapter;
import eu.zentetix.mkbaas.adv.adapters.MKCrosspromoFullScreenAdapter;

public enum MKAdvNetworkProvider {

    TYPE_BANNER_GOOGLE_ADMOB(AdvProvider.GOOGLE, AdmobBannerAdapter.class, AdvType.BANNER),
    TYPE_BANNER_MIA_CROSSPROMO(AdvProvider.MIA_CROSSPROMO, MKCrosspromoBannerAdapter.class, AdvType.BANNER),
    TYPE_FULLSCREEN_GOOGLE_ADMOB(AdvProvider.GOOGLE, AdmobFullScreenAdapter.class, AdvType.FULLSCREEN),
    TYPE_FULLSCREEN_MIA_CROSSPROMO(AdvProvider.MIA_CROSSPROMO, MKCrosspromoFullScreenAdapter.class, AdvType.FULLSCREEN);

    private final AdvType type;
    private Class clazz;
    private AdvProvider advProvider;

    MKAdvNetworkProvider(AdvProvider provider, Class clazz, AdvType type) {
        this.advProvider = provider;
        this.clazz = clazz;
        this.type = type;
    }

    /**
     * Matches on code alone and returns the first declared constant. Code 0 gives
     * TYPE_BANNER_GOOGLE_ADMOB and never the fullscreen one; code 1 (ADMARVEL) has no constant and
     * gives null.
     */
    public static MKAdvNetworkProvider getTypeFromCode(int code) {
        for (MKAdvNetworkProvider t : MKAdvNetworkProvider.values()) {
            if (t.getBaasCode() == code)
                return t;
        }
        return null;
    }

    /**
     * Example: code 2 with FULLSCREEN returns MKCrosspromoFullScreenAdapter.class. A code or
     * format with no matching constant returns null.
     */
    public static Class getClassFromCode(int code, AdvType type) {
        for (MKAdvNetworkProvider t : MKAdvNetworkProvider.values()) {
            if (t.getBaasCode() == code && t.type == type)
                return t.clazz;
        }
        return null;
    }

    public int getBaasCode() {
        return advProvider.getId();
    }

    public AdvProvider getAdvProvider() {
        return advProvider;
    }

    public enum AdvType {
        BANNER,
        FULLSCREEN
    }


    public enum AdvProvider {
        GOOGLE("Google Admob", 0),
        ADMARVEL("AdMarvel", 1),
        MIA_CROSSPROMO("Mia CrossPromo", 2);

        private int id;
        private String name;

        AdvProvider(String name, int id) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }
    }
}
