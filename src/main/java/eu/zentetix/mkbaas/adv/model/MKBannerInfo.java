/*
 * Describes one cross-promotion ad record from the "banner_android" collection: target URL, three
 * density-specific image file names, weight, language, type and campaign name.
 * getBestFittingFilename picks an image file for the device's density bucket, falling back to the
 * other sizes. getType turns the raw type string into the TYPE enum. MKDatabaseAdvInfo copies
 * these values into a local row.
 */
package eu.zentetix.mkbaas.adv.model;

import android.content.Context;

import eu.zentetix.mkbaas.adv.R;
import eu.zentetix.mkbaas.core.MKObject;
import eu.zentetix.mkbaas.core.annotation.MKCollectionAnnotation;
import eu.zentetix.mkbaas.core.annotation.MKFieldAnnotation;

@MKCollectionAnnotation(collectionName = "banner_android")
public class MKBannerInfo extends MKObject {

    @MKFieldAnnotation(fieldName = "target_url")
    private String targetUrl;
    @MKFieldAnnotation(fieldName = "file_name_mdpi")
    private String fileNameMdpi;
    @MKFieldAnnotation(fieldName = "file_name_hdpi")
    private String fileNameHdpi;
    @MKFieldAnnotation(fieldName = "file_name_xhdpi")
    private String fileNameXHdpi;
    /**
     * Integer weight, copied unchanged into the local database row.
     */
    @MKFieldAnnotation(fieldName = "peso")
    private int weight;
    @MKFieldAnnotation(fieldName = "app_id")
    private String appId;
    @MKFieldAnnotation(fieldName = "lingua")
    private String language;
    @MKFieldAnnotation(fieldName = "adv_type")
    private String type;
    @MKFieldAnnotation(fieldName = "nome_campagna")
    private String campaignName;

    public enum TYPE {
        BANNER, FULLSCREEN
    }

    /**
     * Read from an integer resource, so the bucket is whatever value the app's resources supply
     * for the current configuration.
     */
    static int getDensity(Context context) {
        return context.getResources().getInteger(R.integer.mk__adv_density);
    }

    public String getLanguage() {
        return language;
    }

    public int getWeight() {
        return weight;
    }

    public String getAppId() {
        return appId;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getFileNameMdpi() {
        return fileNameMdpi;
    }

    // density is a bucket index from resources: 0-2 prefer mdpi, 3 prefers hdpi, 4-6 prefer xhdpi;
    // if the preferred file is missing, the other sizes are tried in turn
    public String getBestFittingFilename(Context context) {

        String fileName = null;

        // Example: for density 3 with an empty hdpi name and a null xhdpi name, hdpi is tried,
        // then xhdpi, then mdpi, and the mdpi name is returned.
        int density = getDensity(context);

        switch (density) {
            case 0:
            case 1:
            case 2:
                fileName = getFileNameMdpi();
                break;
            case 3:
                fileName = getFileNameHdpi();
                break;
            case 4:
            case 5:
            case 6:
                fileName = getFileNameXHdpi();
                break;
        }

        // Null and empty strings both count as missing, so a blank name falls through to the next
        // size.
        if (fileName == null || fileName.isEmpty()) {
            switch (density) {
                case 0:
                case 1:
                case 2:
                    fileName = getFileNameHdpi();
                    break;
                case 3:
                    fileName = getFileNameXHdpi();
                    break;
                case 4:
                case 5:
                case 6:
                    fileName = getFileNameHdpi();
                    break;
            }

            if (fileName == null || fileName.isEmpty()) {
                switch (density) {
                    case 0:
                    case 1:
                    case 2:
                        fileName = getFileNameXHdpi();
                        break;
                    case 3:
                        fileName = getFileNameMdpi();
                        break;
                    case 4:
                    case 5:
                    case 6:
                        fileName = getFileNameMdpi();
                        break;
                }
            }
        }

        // A density outside 0 to 6 matches no case and returns null. When all three names are
        // missing, the last one tried is returned as is, either null or empty.
        return fileName;
    }

    public String getFileNameHdpi() {
        return fileNameHdpi;
    }

    public String getFileNameXHdpi() {
        return fileNameXHdpi;
    }

    /**
     * The raw string as stored, copied into the database row without parsing.
     */
    public String getTypeString() {
        return type;
    }

    public TYPE getType() {

        TYPE ret;

        // Matching ignores case, so "FullScreen" gives FULLSCREEN, while "banner" and any
        // unrecognised value give BANNER.
        switch (type.toLowerCase()) {
            case "fullscreen":
                ret = TYPE.FULLSCREEN;
                break;
            case "banner":
                ret = TYPE.BANNER;
                break;
            default:
                ret = TYPE.BANNER;
                break;
        }

        return ret;
    }

    public String getCampaignName() {
        return campaignName;
    }
}
