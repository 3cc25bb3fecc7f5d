/*
 * Search-result entry for foods that can be passed between Android components as a Parcel. Every
 * constructor with arguments funnels into the five-argument one, which clears the recent, favorite
 * and popular flags and the chosen count. Equality and hashing use only id, so two results with
 * the same id but different text count as the same item.
 */
package com.meldavel.androidtracker.models;

import android.os.Parcel;
import android.os.Parcelable;

public class FoodSearchItem implements Parcelable {

  public long id;
  public String description;
  public boolean isGrouping;
  public int matchRank;
  public int foodType;

  public boolean isRecent;
  public boolean isFavorite;
  public boolean isPopular;
  public long timesChosen;


  public FoodSearchItem()
  {
    this(0, "", false, 0);
  }

  public FoodSearchItem(long id, String description)
  {
    this(id, description, false, 0);
  }

  public FoodSearchItem(long id, String description, boolean isGrouping)
  {
    this(id, description, isGrouping, 0);
  }

  public FoodSearchItem(long id, String description, int matchRank)
  {
    this(id, description, false, matchRank);
  }

  public FoodSearchItem(long id, String description, boolean isGrouping, int matchRank)
  {
    // Without an explicit food type, groupings get type 1 and plain foods get type 0.
    this(id, description, isGrouping, matchRank, (isGrouping)?1:0);
  }

  public FoodSearchItem(long id, String description, boolean isGrouping, int matchRank, int foodType)
  {
    this.id = id;
    this.description = description;
    this.isGrouping = isGrouping;
    this.matchRank = matchRank;
    this.foodType = foodType;

    this.isRecent = false;
    this.isFavorite = false;
    this.isPopular = false;
    this.timesChosen = 0;
  }


  @Override
  public String toString() {
    return description;
  }

  @Override
  public boolean equals(Object object)
  {
    boolean sameId = false;

    if (object != null && object instanceof FoodSearchItem)
    {
      FoodSearchItem fsi = (FoodSearchItem) object;
      sameId = (this.id == fsi.id);
    }

    return sameId;
  }

  @Override
  public int hashCode()
  {
    // Folds the 64-bit id into an int the same way Long.hashCode does: id 4294967298 (2^32+2)
    // gives (2^32+2) ^ 1, whose low 32 bits are 3.
    return (int) (id ^ (id >>> 32));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel (Parcel out, int flags) {
    // Field order here must match the Parcel constructor exactly; each boolean travels as one
    // byte, 1 or 0.
    out.writeLong(id);
    out.writeString(description);
    out.writeByte((byte)((isGrouping)?1:0));
    out.writeInt(matchRank);
    out.writeInt(foodType);
    out.writeByte((byte)((isRecent)?1:0));
    out.writeByte((byte)((isFavorite)?1:0));
    out.writeByte((byte)((isPopular)?1:0));
    out.writeLong(timesChosen);
  }

  /**
   * Android looks up this static CREATOR field by name to rebuild items from a Parcel.
   */
  public static final Parcelable.Creator<FoodSearchItem> CREATOR = new Parcelable.Creator<FoodSearchItem>() {
    @Override
    public FoodSearchItem createFromParcel (Parcel in) {
    return new FoodSearchItem(in);
    }

    @Override
    public FoodSearchItem[] newArray (int size) {
    return new FoodSearchItem[size];
    }
  };

  /**
   * Reads the fields back in the order writeToParcel wrote them; any non-zero byte reads back as
   * true.
   */
  private FoodSearchItem (Parcel in) {
    id = in.readLong();
    description = in.readString();
    isGrouping = (in.readByte()!=0);
    matchRank = in.readInt();
    foodType = in.readInt();
    isRecent = (in.readByte()!=0);
    isFavorite = (in.readByte()!=0);
    isPopular = (in.readByte()!=0);
    timesChosen = in.readLong();
  }
}
