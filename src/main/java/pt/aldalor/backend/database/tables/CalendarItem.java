/*
 * An agenda event as the app keeps it. It holds the server's start text, duration, like count,
 * location and video link, plus columns only the app fills: begin and end times in milliseconds
 * and the device calendar event id. The fields after Item's go into the Parcel in a fixed order
 * that the Parcel constructor reads back. CalendarItem's own setters cover only the like count and
 * those three local columns.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Gson fills this from the server JSON and ORMLite stores it in the "Calendar" table. Its Parcel
 * carries Item's fields and its own.
 */
@DatabaseTable(tableName = "Calendar")
public class CalendarItem extends Item implements Parcelable {

    /**
     * Kept as the raw START_DATE text; nothing in this class parses it.
     */
    @DatabaseField
    @SerializedName("START_DATE")
    private String startDateFromJson;
    /**
     * A duration "H:m:s", added to the start to give the end.
     */
    @DatabaseField
    @SerializedName("TIME")
    private String time;
    /**
     * Stays 0 when the JSON has no LIKES, since Gson leaves absent fields at their default.
     */
    @DatabaseField
    @SerializedName("LIKES")
    private int likes;
    @DatabaseField
    @SerializedName("LOCATION")
    private String location;
    @DatabaseField
    @SerializedName("VIDEO_LINK")
    private String videoLink;

    //for db storage
    @DatabaseField
    private long beginTimeInMillis;
    /**
     * By the rule on time, a time of "1:30:0" would put this 5,400,000 ms after beginTimeInMillis.
     */
    @DatabaseField
    private long endTimeInMillis;
    /**
     * The event's id in the device calendar; 0 means it was not added there.
     */
    @DatabaseField
    private int calendarEventId;

    public CalendarItem() {
    }

    /**
     * Reads must follow writeToParcel's order exactly: Item's fields first, then these.
     */
    protected CalendarItem(Parcel in) {
        // Item's fields come first because Item's writeToParcel wrote them first.
        super(in);
        startDateFromJson = in.readString();
        time = in.readString();
        likes = in.readInt();
        location = in.readString();
        videoLink = in.readString();
        beginTimeInMillis = in.readLong();
        endTimeInMillis = in.readLong();
        calendarEventId = in.readInt();
    }

    public String getStartDateFromJson() {
        return startDateFromJson;
    }

    public String getTime() {
        return time;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getLocation() {
        return location;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public long getBeginTimeInMillis() {
        return beginTimeInMillis;
    }

    public void setBeginTimeInMillis(long beginTimeInMillis) {
        this.beginTimeInMillis = beginTimeInMillis;
    }

    public long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    public int getCalendarEventId() {
        return calendarEventId;
    }

    public void setCalendarEventId(int calendarEventId) {
        this.calendarEventId = calendarEventId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // To add a field, append its write here and its read in the Parcel constructor at the same
        // position, or every later value is read shifted.
        super.writeToParcel(dest, flags);
        dest.writeString(startDateFromJson);
        dest.writeString(time);
        dest.writeInt(likes);
        dest.writeString(location);
        dest.writeString(videoLink);
        dest.writeLong(beginTimeInMillis);
        dest.writeLong(endTimeInMillis);
        dest.writeInt(calendarEventId);
    }

    /**
     * Parcel finds this static field by name, so unparcelling yields a CalendarItem rather than an
     * Item.
     */
    public static final Creator<CalendarItem> CREATOR = new Creator<CalendarItem>() {
        @Override
        public CalendarItem createFromParcel(Parcel in) {
            return new CalendarItem(in);
        }

        @Override
        public CalendarItem[] newArray(int size) {
            return new CalendarItem[size];
        }
    };
}
