/*
 * Holds one scan search result (id, description and match rank) and lets it travel between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must use the same
 * field order: long, string, int. CREATOR is what the platform calls to rebuild instances.
 * toString supplies the description that FoodScanResultsWrapper puts in its label.
 */
package com.meldavel.app;

import android.os.Parcel;
import android.os.Parcelable;

public class FoodScannerSearchItem implements Parcelable {
	long id;
    String description;
    int matchRank;
	
    FoodScannerSearchItem() {	    	
    }
	
	FoodScannerSearchItem(long id, String description, int matchRank) {
	    super();
	    this.id = id;
	    this.description = description;
	    this.matchRank = matchRank;
	}
	
	@Override
	public String toString() {
		return(description);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(description);
		out.writeInt(matchRank);
	}
	
	private FoodScannerSearchItem(Parcel in) {
	    id = in.readLong();
	    description = in.readString();
	    matchRank = in.readInt();
	}

	public static final Parcelable.Creator<FoodScannerSearchItem> CREATOR
	        = new Parcelable.Creator<FoodScannerSearchItem>() {
	    public FoodScannerSearchItem createFromParcel(Parcel in) {
	        return new FoodScannerSearchItem(in);
	    }
	
	    public FoodScannerSearchItem[] newArray(int size) {
	        return new FoodScannerSearchItem[size];
	    }
	};
}
