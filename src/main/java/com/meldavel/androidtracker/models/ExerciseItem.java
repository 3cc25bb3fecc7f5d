/*
 * Parcelable model of one exercise: descriptive text and media URLs, rest and work durations in
 * seconds, counters and timer start values, a calories-per-minute rate and an optional animation.
 * A parcel round trip carries only the id, the seven strings and the four duration and counter
 * ints; the rate comes back as 3.6, and warm-up, cool-down, timer starts and the animation come
 * back at their defaults. The copy constructor goes through the full constructor, so durations and
 * counters reset rather than copy.
 */
package com.meldavel.androidtracker.models;

import android.graphics.drawable.AnimationDrawable;
import android.os.Parcel;
import android.os.Parcelable;

public class ExerciseItem implements Parcelable{
    public long id;
    public String name;
    public String imgUrl;
    public String gifUrl;
    public String startingPosition;
    public String action;
    public String specialInstructions;
    public String musclesWorked;
    public int iRestSeconds;
    public int iWorkSeconds;
    public double nCalPerMin;
    public int iSecondsRested;
    public int iSecondsWorked;
    public long lTimerStartRest;
    public long lTimerStartWork;
    public int warmUp;
    public int coolDown;
    public AnimationDrawable animDrawable;

    /**
     * Leaves rest and work durations at 0, unlike the 10 and 50 set by the full constructor, and
     * leaves every string null.
     */
    public ExerciseItem() {
        warmUp = 0;
        coolDown = 0;
        iRestSeconds = 0;
        iWorkSeconds = 0;
        iSecondsRested =0;
        iSecondsWorked = 0;
        nCalPerMin = 3.6; // Default calories burned per minute
        lTimerStartRest = 0;
        lTimerStartWork = 0;
    }

    /**
     * Rest and work durations are fixed here at 10 and 50 seconds rather than taken from
     * arguments.
     */
    public ExerciseItem(long newid, String newname, String newimgUrl, String newgifUrl, String newstartingPosition, String newaction, String newspecialInstructions, String newmusclesWorked, double dCalsPerMin, int iSetWarmup, int iSetCooldown) {
        id = newid;
        name = newname;
        imgUrl = newimgUrl;
        gifUrl = newgifUrl;
        startingPosition = newstartingPosition;
        action = newaction;
        specialInstructions = newspecialInstructions;
        musclesWorked = newmusclesWorked;
        nCalPerMin = dCalsPerMin;
        warmUp = iSetWarmup;
        coolDown = iSetCooldown;
        iRestSeconds = 10;
        iWorkSeconds = 50;
        iSecondsRested =0;
        iSecondsWorked = 0;
        lTimerStartRest = 0;
        lTimerStartWork = 0;
    }

    /**
     * Reads must follow the exact order writeToParcel writes; changing one without the other
     * shifts every later field.
     */
    private ExerciseItem(Parcel in) {
        nCalPerMin = 3.6;

        id = in.readLong();
        name = in.readString();
        imgUrl = in.readString();
        gifUrl = in.readString();
        startingPosition = in.readString();
        action = in.readString();
        specialInstructions = in.readString();
        musclesWorked = in.readString();

        iRestSeconds = in.readInt();
        iWorkSeconds = in.readInt();
        iSecondsRested = in.readInt();
        iSecondsWorked = in.readInt();
    }

    public ExerciseItem(ExerciseItem toCopy) {
        this(toCopy.id, toCopy.name, toCopy.imgUrl, toCopy.gifUrl, toCopy.startingPosition, toCopy.action, toCopy.specialInstructions, toCopy.musclesWorked, toCopy.nCalPerMin, toCopy.warmUp, toCopy.coolDown);
        // The animation object is shared with the source, not duplicated.
        animDrawable = toCopy.animDrawable;
    }

    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(imgUrl);
        dest.writeString(gifUrl);
        dest.writeString(startingPosition);
        dest.writeString(action);
        dest.writeString(specialInstructions);
        dest.writeString(musclesWorked);

        dest.writeInt(iRestSeconds);
        dest.writeInt(iWorkSeconds);
        dest.writeInt(iSecondsRested);
        dest.writeInt(iSecondsWorked);
    }

    /**
     * Android uses this creator to rebuild items, and arrays of items, from a parcel.
     */
    public static final Parcelable.Creator<ExerciseItem> CREATOR
            = new Parcelable.Creator<ExerciseItem>() {
        public ExerciseItem createFromParcel(Parcel in) {
            return new ExerciseItem(in);
        }

        public ExerciseItem[] newArray(int size) {
            return new ExerciseItem[size];
        }
    };
}
