/*
 * An advertisement: the server's id, source link and auto-close value, plus local columns for the
 * saved file path, an auto-close flag and print and click counts, which alone have setters.
 */
package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Gson fills this from the server JSON and ORMLite stores it in the "Publicity" table.
 */
@DatabaseTable(tableName = "Publicity")
public class Publicity {

    /**
     * As the primary key, the server ID lets only one row exist per ad.
     */
    @DatabaseField(id = true)
    @SerializedName("ID")
    private int id;
    @DatabaseField
    @SerializedName("SOURCE_LINK")
    private String sourceLink;
    /**
     * An Integer, so a missing JSON value stays null, apart from 0.
     */
    @DatabaseField
    @SerializedName("IS_AUTO_CLOSE_TIME")
    private Integer isAutoCloseTime;

    //for db storage
    @DatabaseField
    private boolean autoClose;
    @DatabaseField
    private String pathToFile;
    /**
     * Both counters start at 0 on a new object; their setters replace the value and nothing here
     * adds to it.
     */
    @DatabaseField
    private int numberOfPrints;
    @DatabaseField
    private int numberOfClicks;

    public Publicity() {
    }

    public int getId() {
        return id;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public Integer getIsAutoCloseTime() {
        return isAutoCloseTime;
    }

    public boolean getAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    public int getNumberOfPrints() {
        return numberOfPrints;
    }

    public void setNumberOfPrints(int numberOfPrints) {
        this.numberOfPrints = numberOfPrints;
    }

    public int getNumberOfClicks() {
        return numberOfClicks;
    }

    public void setNumberOfClicks(int numberOfClicks) {
        this.numberOfClicks = numberOfClicks;
    }
}
