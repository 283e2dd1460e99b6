/*
 * Realm-stored traffic camera record that can also be passed between Android components as a
 * Parcelable. Camera details are read through getters, while primaryKey, parentKey and rootKey
 * also have setters and lang is a public field. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, because the constructor reads values back purely by
 * position.
 */
package calveno.sevenofnine.agency.calveno.model.hak;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Cams extends RealmObject implements Parcelable{

    private String parentKey;
    private String rootKey;

    public String getRootKey() {
        return rootKey;
    }

    public void setRootKey(String rootKey) {
        this.rootKey = rootKey;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    /**
     * Realm primary key, so at most one stored Cams can have a given value.
     */
    @PrimaryKey
    private String primaryKey;

    private int CamID;

    public int getCamID() {
        return CamID;
    }

    public int getHeading() {
        return Heading;
    }

    public int getImageHeight() {
        return ImageHeight;
    }

    public int getImageWidth() {
        return ImageWidth;
    }

    public String getLastUpdate() {
        return LastUpdate;
    }

    public double getLat() {
        return Lat;
    }

    public double getLon() {
        return Lon;
    }

    public long getMapRadius() {
        return MapRadius;
    }

    public long getRefreshDelay() {
        return RefreshDelay;
    }

    public String getTitle() {
        return Title;
    }

    private int Heading;
    private int ImageHeight;
    private int ImageWidth;
    private String LastUpdate;
    private double Lat;
    private double Lon;
    private long MapRadius;
    private long RefreshDelay;
    private String Title;
    public String lang;

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order; adding or moving one here needs the same change in
        // Cams(Parcel), or every later value is read into the wrong field.
        dest.writeString(this.primaryKey);
        dest.writeInt(this.CamID);
        dest.writeInt(this.Heading);
        dest.writeInt(this.ImageHeight);
        dest.writeInt(this.ImageWidth);
        dest.writeString(this.LastUpdate);
        dest.writeDouble(this.Lat);
        dest.writeDouble(this.Lon);
        dest.writeLong(this.MapRadius);
        dest.writeLong(this.RefreshDelay);
        dest.writeString(this.Title);
        dest.writeString(this.parentKey);
        dest.writeString(this.rootKey);
        dest.writeString(this.lang);
    }

    /**
     * Public no-argument constructor, which Realm needs to create managed instances.
     */
    public Cams() {
    }

    protected Cams(Parcel in) {
        // Reads values in exactly the order writeToParcel wrote them; a string that was null when
        // written comes back null.
        this.primaryKey = in.readString();
        this.CamID = in.readInt();
        this.Heading = in.readInt();
        this.ImageHeight = in.readInt();
        this.ImageWidth = in.readInt();
        this.LastUpdate = in.readString();
        this.Lat = in.readDouble();
        this.Lon = in.readDouble();
        this.MapRadius = in.readLong();
        this.RefreshDelay = in.readLong();
        this.Title = in.readString();
        this.parentKey = in.readString();
        this.rootKey = in.readString();
        this.lang = in.readString();
    }

    /**
     * Creator that Android uses to rebuild single Cams objects and arrays from a Parcel.
     */
    public static final Creator<Cams> CREATOR = new Creator<Cams>() {
        @Override
        public Cams createFromParcel(Parcel source) {
            return new Cams(source);
        }

        @Override
        public Cams[] newArray(int size) {
            return new Cams[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written to the parcel.
        return 0;
    }


}
