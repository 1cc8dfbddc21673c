package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * The fields shared by the server's items. It has no table of its own: each subclass's table holds
 * these columns too. Columns that a subclass declares itself are left out here, so no table gets
 * the same column twice.
 */
public class Item implements Parcelable {

    /**
     * The server ID is the primary key, so no id is generated locally.
     */
    @DatabaseField(id = true)
    @SerializedName("ID")
    private int id;
    @DatabaseField
    @SerializedName("TITLE")
    private String title;
    @DatabaseField
    @SerializedName("TAG")
    private String tag;
    @DatabaseField
    @SerializedName("CREATED_ON")
    private String createdOn;
    @DatabaseField
    @SerializedName("LINK")
    private String link;
    @DatabaseField
    @SerializedName("DESCRIPTION")
    private String description;

    //for db storage
    @DatabaseField
    private String startDate;
    @DatabaseField
    private String startHour;

    /**
     * This is filled only from JSON and is not a column. The stored images are reached through
     * the image link tables.
     */
    @SerializedName("IMAGES")
    private ArrayList<Image> images;

    /**
     * ORMLite and Gson need a no-argument constructor to build rows.
     */
    public Item() {
    }

    /**
     * Reads must follow writeToParcel's order exactly. The images are not parcelled.
     */
    protected Item(Parcel in) {
        id = in.readInt();
        title = in.readString();
        tag = in.readString();
        createdOn = in.readString();
        link = in.readString();
        description = in.readString();
        startDate = in.readString();
        startHour = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    /**
     * Returns an empty list when the JSON had no images and after a database load.
     */
    public ArrayList<Image> getImages() {
        return images == null ? new ArrayList<Image>() : images;
    }

    /**
     * The display date: startDate followed by startHour, leaving out the parts that are null or
     * empty, so "05 Mar 2018" and "10:00" give "05 Mar 2018 10:00", and a blank hour gives only the
     * date.
     */
    public String getFormatedDate() {
        StringBuilder date = new StringBuilder();
        if (startDate != null && !startDate.isEmpty()) {
            date.append(startDate);
        }
        if (startHour != null && !startHour.isEmpty()) {
            if (date.length() > 0) {
                date.append(" ");
            }
            date.append(startHour);
        }
        return date.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(tag);
        dest.writeString(createdOn);
        dest.writeString(link);
        dest.writeString(description);
        dest.writeString(startDate);
        dest.writeString(startHour);
    }
}
