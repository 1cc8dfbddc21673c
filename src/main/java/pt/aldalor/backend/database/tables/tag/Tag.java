/*
 * Maps a tag from JSON through Gson and stores it in the ORMLite table "Tag", keyed by the server
 * ID.
 */
package pt.aldalor.backend.database.tables.tag;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Tag")
public class Tag {

    /**
     * With id = true, ORMLite uses this server-supplied value as the primary key and does not
     * generate it.
     */
    @DatabaseField(id = true)
    @SerializedName("ID")
    private int id;
    @DatabaseField
    @SerializedName("NAME")
    private String name;
    @DatabaseField
    @SerializedName("COLOR")
    private String color;
    @DatabaseField
    @SerializedName("ORDER_VALUE")
    private Integer orderValue;

    /**
     * Copies all four fields, so the copy has the same primary key as the original.
     */
    public Tag(Tag tag) {
        id = tag.id;
        name = tag.name;
        color = tag.color;
        orderValue = tag.orderValue;
    }

    public Tag() {
    }

    public int getId() {
        return id;
    }
}
