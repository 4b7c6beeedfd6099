/*
 * Carries one shift as Gson parses it, and across Parcels. The Parcel constructor and
 * writeToParcel must visit the fields in the same order, since a Parcel stores values without
 * names. The boxed Integer and Boolean fields go through writeValue and readValue, which keep null
 * apart from 0 or false. The days list is preceded by a 0/1 flag, so a null list comes back null
 * rather than empty.
 */
package com.dralezo.timeaccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model for one entry of /client/shifts "data", with the keys that CreateShiftActivity sends.
 * Parcelable so a picked list can be passed between the rotation screens.
 */
public class Shift implements Parcelable {

    @SerializedName("_id")
    private String id;
    @SerializedName("name")
    private String name;
    /**
     * Null when the key is absent, a case the Parcel code keeps apart from an empty list.
     */
    @SerializedName("days")
    private List<Integer> days;
    @SerializedName("start_hrs")
    private Integer startHrs;
    @SerializedName("start_mins")
    private Integer startMins;
    @SerializedName("duration_hrs")
    private Integer durationHrs;
    @SerializedName("duration_mins")
    private Integer durationMins;
    @SerializedName("grace_mins")
    private Integer graceMins;
    @SerializedName("p_grace_mins")
    private Integer positiveGraceMins;
    @SerializedName("overt_allow")
    private Boolean overtAllow;
    @SerializedName("overt_hrs")
    private Integer overtHrs;
    @SerializedName("overt_mins")
    private Integer overtMins;
    @SerializedName("lunch_allow")
    private Boolean lunchtAllow;
    @SerializedName("lunch_start_hrs")
    private Integer lunchStartHrs;
    @SerializedName("lunch_start_mins")
    private Integer lunchStartMins;
    @SerializedName("lunch_dur_mins")
    private Integer lunchDurMins;
    @SerializedName("paid_leaves")
    private Integer paidLeaves;

    public String getId() { return id; }

    public String getName() { return name; }

    public List<Integer> getDays() { return days; }

    public Integer getStartHrs() { return startHrs; }

    public Integer getStartMins() { return startMins; }

    public Integer getDurationHrs() { return durationHrs; }

    public Integer getDurationMins() { return durationMins; }

    public Integer getGraceMins() { return graceMins; }

    public Integer getPositiveGraceMins() { return positiveGraceMins; }

    public Boolean getOvertAllow() { return overtAllow; }

    public Integer getOvertHrs() { return overtHrs; }

    public Integer getOvertMins() { return overtMins; }

    public Boolean getLunchtAllow() { return lunchtAllow; }

    public Integer getLunchStartHrs() { return lunchStartHrs; }

    public Integer getLunchStartMins() { return lunchStartMins; }

    public Integer getLunchDurMins() { return lunchDurMins; }

    public Integer getPaidLeaves() { return paidLeaves; }

    /**
     * Reads in exactly the order writeToParcel writes; a new field has to be added at the same
     * place in both.
     */
    protected Shift(Parcel in) {
        // The loader handed to readList and readValue; the stored values are Integer and Boolean.
        ClassLoader cl = getClass().getClassLoader();
        id = in.readString();
        name = in.readString();
        // The flag 1 means a list follows; 0 leaves days null. Example: days [1, 3] writes 1 and
        // then the list, and reads back as a new ArrayList holding 1 and 3.
        if (in.readInt() == 1) {
            days = new ArrayList<>();
            in.readList(days, cl);
        }
        // readValue gives back null for a value written as null, so each cast keeps nulls. A
        // mismatched order fails here with a ClassCastException, for example when reading
        // overtAllow's Boolean as an Integer.
        startHrs = (Integer) in.readValue(cl);
        startMins = (Integer) in.readValue(cl);
        durationHrs = (Integer) in.readValue(cl);
        durationMins = (Integer) in.readValue(cl);
        graceMins = (Integer) in.readValue(cl);
        positiveGraceMins = (Integer) in.readValue(cl);
        overtAllow = (Boolean) in.readValue(cl);
        overtHrs = (Integer) in.readValue(cl);
        overtMins = (Integer) in.readValue(cl);
        lunchtAllow = (Boolean) in.readValue(cl);
        lunchStartHrs = (Integer) in.readValue(cl);
        lunchStartMins = (Integer) in.readValue(cl);
        lunchDurMins = (Integer) in.readValue(cl);
        paidLeaves = (Integer) in.readValue(cl);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // Written ahead of the list so the reader can restore null instead of an empty list.
        dest.writeInt(days == null ? 0 : 1);
        if (days != null) dest.writeList(days);
        // writeValue tags each value with its type, which is what lets readValue return the right
        // boxed type or null.
        dest.writeValue(startHrs);
        dest.writeValue(startMins);
        dest.writeValue(durationHrs);
        dest.writeValue(durationMins);
        dest.writeValue(graceMins);
        dest.writeValue(positiveGraceMins);
        dest.writeValue(overtAllow);
        dest.writeValue(overtHrs);
        dest.writeValue(overtMins);
        dest.writeValue(lunchtAllow);
        dest.writeValue(lunchStartHrs);
        dest.writeValue(lunchStartMins);
        dest.writeValue(lunchDurMins);
        dest.writeValue(paidLeaves);
    }

    /**
     * 0 means the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() { return 0; }

    /**
     * Rebuilds a Shift from a Parcel through the constructor above, and makes typed arrays of
     * them.
     */
    public static final Creator<Shift> CREATOR = new Creator<Shift>() {
        @Override
        public Shift createFromParcel(Parcel in) { return new Shift(in); }

        @Override
        public Shift[] newArray(int size) { return new Shift[size]; }
    };
}
