/*
 * Defines one local ORMLite row in table "mk_adv_info". Each row holds the image bytes themselves
 * instead of file names, plus target URL, campaign, weight, language, type and last update time.
 * Rows are built from an MKBannerInfo and its image bytes, and createBitmap turns the stored bytes
 * back into a Bitmap for display.
 */
package eu.zentetix.mkbaas.adv.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "mk_adv_info")
public class MKDatabaseAdvInfo {

    @DatabaseField(columnName = "target_url")
    private String targetUrl;

    @DatabaseField(columnName = "campaign_name")
    private String campaignName;

    @DatabaseField(columnName = "image_blob", dataType = DataType.BYTE_ARRAY)
    private byte[] imageBlob;

    @DatabaseField(columnName = "weight")
    private int weight;

    @DatabaseField(columnName = "lang")
    private String lang;

    @DatabaseField(columnName = "type")
    private String type;

    @DatabaseField(columnName = "last_update")
    private long lastUpdate;

    /**
     * ORMLite needs a no-argument constructor to create instances when reading rows from the
     * table.
     */
    public MKDatabaseAdvInfo() {
        super();
    }

    public MKDatabaseAdvInfo(String targetUrl, byte[] imageBlob, int weight, String lang, long lastUpdate, String id, String type, String campaignName) {
        this.targetUrl = targetUrl;
        this.imageBlob = imageBlob;
        this.weight = weight;
        this.lang = lang;
        this.lastUpdate = lastUpdate;
        this.id = id;
        this.type = type;
        this.campaignName = campaignName;
    }

    /** from a bannerInfo and an imageBlob, it creates a database param row ready to be inserted in the database **/
    public MKDatabaseAdvInfo(MKBannerInfo bannerInfo, byte[] imageBlob) {
        // lastUpdate takes the record's updated-at value, and the type is copied as its raw
        // string, not mapped to the TYPE enum.
        this(bannerInfo.getTargetUrl(), imageBlob, bannerInfo.getWeight(), bannerInfo.getLanguage(), bannerInfo.getUpdatedAt(), bannerInfo.getId(), bannerInfo.getTypeString(), bannerInfo.getCampaignName());
    }

    /**
     * Primary key and index; the full-screen activity looks rows up by this value.
     */
    @DatabaseField(columnName = "id", id = true, index = true)
    private String id;

    public String getTargetUrl() {
        return targetUrl;
    }

    public byte[] getImageBlob() {
        return imageBlob;
    }

    public int getWeight() {
        return weight;
    }

    public String getLang() {
        return lang;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public String getId() {
        return id;
    }

    public Bitmap createBitmap(){
        // Decodes the whole stored array; BitmapFactory returns null when the bytes are not a
        // decodable image.
        return  BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length);
    }

    public String getType() {
        return type;
    }

    public String getCampaignName() {
        return campaignName;
    }
}
