package pt.aldalor.backend.database.tables;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Gson fills this from the server JSON and ORMLite stores it in the "Image360" table.
 */
@DatabaseTable(tableName = "Image360")
public class Image360Item {

    /**
     * The server ID is the primary key, so no id is generated locally.
     */
    @DatabaseField(id = true)
    @SerializedName("ID")
    private int id;
    @DatabaseField
    @SerializedName("SOURCE_LINK")
    private String sourceLink;

    //for db storage
    /**
     * The absolute path of the downloaded file.
     */
    @DatabaseField
    private String path;
    /**
     * Only the file name of the downloaded file.
     */
    @DatabaseField
    private String filePath;

    /**
     * ORMLite needs a no-argument constructor to build rows.
     */
    public Image360Item() {
    }

    public int getId() {
        return id;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
