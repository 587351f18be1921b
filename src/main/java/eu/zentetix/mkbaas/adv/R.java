package eu.zentetix.mkbaas.adv;

public final class R {

    public static final class attr {

        /** Sets the banner ad size. */
        public static final int adSize = 2130772011;
        /** Sets the array of banner ad sizes. */
        public static final int adSizes = 2130772012;
        /** Sets the Ad Unit ID. */
        public static final int adUnitId = 2130772013;

        /** Determines how to pan and crop the drawable to fill the container. */
        public static final int imageAspectRatioAdjust = 2130772241;
        /** A fixed aspect ratio to maintain for the view's height; default is 1. */
        public static final int imageAspectRatio = 2130772242;
        /** Whether to rotate the image into a circle. */
        public static final int circleCrop = 2130772243;
    }

    public static final class drawable {

        public static final int close = 2130837608;
    }

    public static final class id {

        /**
         * Do not scale the drawable. Will center within the view's dimensions;
         * extra content will be cropped equally in both directions. Has no
         * effect on height. Selecting this option will effectively request a
         * fixed size thumbnail to decrease bandwidth requirements.
         */
        public static final int none = 2131689493;
        /**
         * When scaling, scale the drawable to match the height of the view,
         * panning the image horizontally.
         */
        public static final int adjust_height = 2131689546;
        /**
         * When scaling, scale the drawable to match the width of the view,
         * panning the image vertically.
         */
        public static final int adjust_width = 2131689547;

        /** fullscreen image view id */
        public static final int mk__iv_fullscreen = 2131689656;

        /** close id */
        public static final int mk__iv_close= 2131689657;
        
    }

    public static final class integer {

        public static final int google_play_services_version = 2131361799;

        public static final int mk__adv_density = 2131361792;

    }

    public static final class layout {

        public static final int activity__crosspromo = 2130968602;

    }

    public static final class string {

        public static final int decline = 2131230819;
        /** The title for the create calendar event dialog. */
        public static final int create_calendar_title = 2131230818;
        /** The message for the create calendar event dialog. */
        public static final int create_calendar_message = 2131230817;
        public static final int app_name = 2131230930;
        /** The accept button for the create calendar event dialog. */
        public static final int accept = 2131230740;
        public static final int common_google_play_services_unknown_issue = 2131230805;
        /** The title for the store picture dialog. */
        public static final int store_picture_title = 2131230836;
        /** The message for the store picture dialog. */
        public static final int store_picture_message = 2131230835;
    }

    public static final class style {

        /** Custom theme for the IAP layout */
        public static final int Theme_IAPTheme = 2131427631;
    }

    public static final class styleable {

        /**
         * <p>
         * A LoadingImageView has an aspect ratio that it maintains in dimension calculations.
         * </p>
         */
        public static final int[] LoadingImageView = { 0x7f010111 , 0x7f010112 , 0x7f010113 };

        /**
         * The type of view scaling.
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;

        /**
         * A fixed aspect ratio to maintain for the view's height; default is 1.
         */
        public static final int LoadingImageView_imageAspectRatio = 1;

        /**
         * <p>
         * Use this attribute to make the LoadingImageView circular.
         * </p>
         */
        public static final int LoadingImageView_circleCrop = 2;

        /**
         * Use with AdsAttrs.
         */
        public static final int[] AdsAttrs = { 0x7f01002b, 0x7f01002c, 0x7f01002d };

        /**
         * Sets the banner ad size.
         */
        public static final int AdsAttrs_adSize = 0;
        /**
         * Sets the array of banner ad sizes.
         */
        public static final int AdsAttrs_adSizes = 1;
        /**
         * Sets the Ad Unit ID.
         */
        public static final int AdsAttrs_adUnitId = 2;
    }
}
