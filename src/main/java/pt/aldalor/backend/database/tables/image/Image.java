package pt.aldalor.backend.database.tables.image;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

/**
 * Gson fills this from an item's IMAGES and ORMLite stores it in the "Image" table. The link
 * tables tie it to its items.
 */
@DatabaseTable(tableName = "Image")
public class Image {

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
     * Where the image is, or would be, saved on the device.
     */
    @DatabaseField
    private String path;

    /**
     * ORMLite needs a no-argument constructor to build rows.
     */
    public Image() {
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

    /**
     * Returns null when no path is set or nothing has been saved there yet.
     */
    public File getImageFile() {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.exists() ? file : null;
    }
}
