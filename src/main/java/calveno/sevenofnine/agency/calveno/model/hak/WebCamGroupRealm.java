/*
 * Webcam group record stored in Realm that can also be passed between Android components through a
 * Parcel. The Parcel constructor must read fields in the same order that writeToParcel writes
 * them: primaryKey, Key, IconUrl, Lat, Lon, Title, then parentKey. The lang and order fields are
 * not parceled, so a copy rebuilt from a Parcel has a null lang and an order of 1.
 */
package calveno.sevenofnine.agency.calveno.model.hak;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class WebCamGroupRealm extends RealmObject implements Parcelable {

    /**
     * Set by saveIntoRealm to the root key plus the group key, so the same group under different
     * roots or languages gets separate rows.
     */
    @PrimaryKey
    private String primaryKey;
    /**
     * Holds the Key of the owning WebCamRootRealm.
     */
    private String parentKey;
    /**
     * Source group key with the locale appended; cams use this value as their parentKey.
     */
    private String Key;
    /**
     * Holds only the file name after the last slash of the downloaded icon URL.
     */
    private String IconUrl;
    private double Lat;
    private double Lon;
    private String Title;
    public String lang;
    /**
     * Position of the group across all roots in one save, counted from 1.
     */
    public int order = 1;

    public WebCamGroupRealm() {
        this.order = 1;
    }

    protected WebCamGroupRealm(Parcel in) {
        order = 1;
        primaryKey = in.readString();
        Key = in.readString();
        IconUrl = in.readString();
        Lat = in.readDouble();
        Lon = in.readDouble();
        Title = in.readString();
        parentKey = in.readString();
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getIconUrl() {
        return IconUrl;
    }

    public void setIconUrl(String iconUrl) {
        IconUrl = iconUrl;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLon() {
        return Lon;
    }

    public void setLon(double lon) {
        Lon = lon;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public static final Creator<WebCamGroupRealm> CREATOR = new Creator<WebCamGroupRealm>() {
        @Override
        public WebCamGroupRealm createFromParcel(Parcel in) {
            return new WebCamGroupRealm(in);
        }

        @Override
        public WebCamGroupRealm[] newArray(int size) {
            return new WebCamGroupRealm[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the Parcel constructor, or fields come back shifted.
        dest.writeString(primaryKey);
        dest.writeString(Key);
        dest.writeString(IconUrl);
        dest.writeDouble(Lat);
        dest.writeDouble(Lon);
        dest.writeString(Title);
        dest.writeString(parentKey);
    }
}
