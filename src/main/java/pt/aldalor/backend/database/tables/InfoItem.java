/*
 * Maps one information entry from upper-case JSON keys through Gson, stores it as a row of the
 * ORMLite table "Info", and passes a subset of its fields between Android components as a
 * Parcelable. The parcel constructor and writeToParcel must handle the same fields in the same
 * order, because a Parcel is read back strictly in the order it was written. Options arrive from
 * JSON in a plain list, while stored options are reached through a foreign collection. The parent
 * subcategory row is linked by a cascading foreign key.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.database.tables.tag.Tag;

@DatabaseTable(tableName = "Info")
public class InfoItem extends Item implements Parcelable {

    /**
     * These constants equal the field names, which ORMLite uses as column names by default, so
     * queries can order or filter by them.
     */
    public static final String ORDER_VALUE = "orderValue";
    public static final String CATEGORY = "category";

    @DatabaseField
    @SerializedName("HIGHLIGHTED")
    private String highlighted;
    @DatabaseField
    @SerializedName("LAST_UPDATE_ON")
    private String lastUpdate;
    @DatabaseField
    @SerializedName("ORDER_VALUE")
    private Integer orderValue;
    @DatabaseField
    @SerializedName("CATEGORY")
    private String category;
    @DatabaseField
    @SerializedName("SUBCATEGORY_ID")
    private int subcategoryId;
    @DatabaseField
    @SerializedName("LIKES")
    private int likes;
    @DatabaseField
    @SerializedName("SHOW_TITLE")
    private boolean showTitle;
    @DatabaseField
    @SerializedName("LANGUAGE_ID")
    private String languageId;

    //for db storage
    @DatabaseField
    private String lastDate;
    /**
     * This list has no database annotation, so it is filled only from JSON and is not persisted
     * with the row; stored options are read through optionsStored instead.
     */
    @SerializedName("OPTIONS")
    private ArrayList<Option> options;
    @SerializedName("TAGS_many")
    private ArrayList<Tag> tagsIds;

    /**
     * ORMLite fills this lazily from Option rows whose foreign field points back to this item.
     */
    @ForeignCollectionField
    private ForeignCollection<Option> optionsStored;
    /**
     * Deleting the referenced Subcategory row removes this row too, and foreignAutoRefresh loads
     * the whole SubCategoryItem whenever this item is queried.
     */
    @DatabaseField(columnDefinition = "integer references Subcategory(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
    private SubCategoryItem subCategoryItem;

    public InfoItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other shifts every later value.
     */
    protected InfoItem(Parcel in) {
        lastUpdate = in.readString();
        // A marker byte tells whether an int follows, so a null orderValue survives the round trip
        // instead of turning into 0.
        if (in.readByte() == 0) {
            orderValue = null;
        } else {
            orderValue = in.readInt();
        }
        category = in.readString();
        subcategoryId = in.readInt();
        likes = in.readInt();
        // A Parcel has no boolean primitive here, so the flag travels as one byte where any
        // nonzero value means true.
        showTitle = in.readByte() != 0;
        languageId = in.readString();
        lastDate = in.readString();
    }

    public List<Option> getOptions() {
        return options;
    }

    public ForeignCollection<Option> getOptionsStored() {
        return optionsStored;
    }

    public int getSubcategory() {
        return subcategoryId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public String getLastDate() {
        return lastDate;
    }

    public Integer getOrderValue() {
        return orderValue;
    }

    public String getCategory() {
        return category;
    }

    public int getSubcategoryId() {
        return subcategoryId;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public SubCategoryItem getSubCategoryItem() {
        return subCategoryItem;
    }

    public void setSubCategoryItem(SubCategoryItem subCategoryItem) {
        this.subCategoryItem = subCategoryItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastUpdate);
        // For example, an orderValue of 5 is written as byte 1 then int 5, while null is written
        // as byte 0 alone.
        if (orderValue == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(orderValue);
        }
        dest.writeString(category);
        dest.writeInt(subcategoryId);
        dest.writeInt(likes);
        dest.writeByte((byte) (showTitle ? 1 : 0));
        dest.writeString(languageId);
        dest.writeString(lastDate);
    }

    /**
     * Android uses this static CREATOR to rebuild InfoItem objects and arrays from a Parcel.
     */
    public static final Creator<InfoItem> CREATOR = new Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel in) {
            return new InfoItem(in);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };

    public ArrayList<Tag> getTagsIds() {
        return tagsIds;
    }
}
