/*
 * Maps a map point of interest from JSON through Gson and stores it in the ORMLite table
 * "InterestPoint". Coordinates are kept as strings. A locally computed distance and file path are
 * stored alongside the server fields, and getDistance formats that distance for display.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;

@DatabaseTable(tableName = "InterestPoint")
public class InterestPoint extends Item {

    /**
     * These constants equal the field names, which ORMLite uses as column names by default;
     * "createdOn" and "tag" match no field declared here.
     */
    public final static String LAST_UPDT = "lastUpdate";
    public final static String CREATED = "createdOn";
    public static final String ORDER_VALUE_POINT = "orderValue";
    public static final String TAG = "tag";

    @DatabaseField
    @SerializedName("APPROVED")
    private boolean approved;
    @DatabaseField
    @SerializedName("LATITUDE")
    private String latitude;
    @DatabaseField
    @SerializedName("LONGITUDE")
    private String longitude;
    @DatabaseField
    @SerializedName("USERID")
    private int userId;
    @DatabaseField
    @SerializedName("OPT1")
    private String option1;
    @DatabaseField
    @SerializedName("OPT2")
    private String option2;
    @DatabaseField
    @SerializedName("OPT3")
    private String option3;
    @DatabaseField
    @SerializedName("OPT4")
    private String option4;
    @DatabaseField
    @SerializedName("LAST_UPDATE_ON")
    private String lastUpdate;
    @DatabaseField
    @SerializedName("SUMMARY")
    private String summary;
    @DatabaseField
    @SerializedName("MARKER")
    private String pointMarker;
    @DatabaseField
    @SerializedName("LOCATION")
    private String location;
    @DatabaseField
    @SerializedName("ORDER_VALUE")
    private Integer orderValue;
    @DatabaseField
    @SerializedName("THEME")
    private String theme;
    @DatabaseField
    @SerializedName("THEMEID")
    private String themeId;

    /**
     * Has no JSON key and is set only through setDistance, in metres judging by the formatting in
     * getDistance.
     */
    @DatabaseField
    double distance;

    @DatabaseField
    private String pathToFile;

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    /**
     * Above 1000 the value is shown in kilometres with one decimal, for example 1534 gives
     * "1.5km". Zero gives an empty string. Any other value is truncated to whole metres, so 250.7
     * gives "250m" and exactly 1000 gives "1000m". DecimalFormat follows the default locale, so
     * the separator may be a comma.
     */
    public String getDistance() {
        DecimalFormat df = new DecimalFormat("#.0");
        if (distance > 1000) {
            return df.format(distance/1000)+"km";
        } else if (distance == 0) {
            return "";
        }
        return (int) distance + "m";
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public InterestPoint() {
    }

    public String getLatitude() {
        return latitude;
    }

    public String getOption1() {
        return option1;
    }

    public String getOption3() {
        return option3;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns an empty string instead of null so callers can display it directly.
     */
    public String getSummary() {
        return summary == null ? "" : summary;
    }

    /**
     * This is the null-safe form of getPointMarker, which returns the raw field.
     */
    public String getMarker() {
        return pointMarker == null ? "" : pointMarker;
    }

    public String getPointMarker() {
        return pointMarker;
    }

    public String getLocation() {
        return location;
    }
}
