/*
 * Holds one parking space read from a server JSON object: its identity, occupancy status, device
 * state and, when the space is taken, the car parked on it. getFromJSON builds a CarObject only
 * for a taken space, and the car-related getters fall back to empty or false when no car is set.
 * getTimeInterval turns the start time into the time elapsed up to now.
 */
package com.ralrevik.patrol.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.base.OnContentFromServer;
import com.ralrevik.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ParkingSpaceObject implements MultiItemEntity, OnContentFromServer, Parcelable {
    String spaceID;
    String spaceName;
    String parkId;
    int status;
    String ID;
    int score;
    int arrears;
    String startTime;
    CarObject mCar;
    String device;
    String licenceColor;
    String onlineStatus;
    String alarmStatus;
    /**
     * getFromJSON does not set this; needForensics() is true only when it holds 1.
     */
    int needForensics;
    boolean isAutoCreate;
    int errorCode;
    /**
     * Values of status; every value other than STATUS_TAKEN counts as not taken.
     */
    public static final int STATUS_IDLE = 0x00;
    public static final int STATUS_TAKEN = 0x01;

    public String getAlarmStatus(){
        return alarmStatus;
    }
    @Override
    public void getFromJSON(JSONObject object) {
        ID = object.optString("id");
        spaceID = object.optString("spaceId");
        spaceName = object.optString("spaceName", "");
        // A missing status reads as STATUS_IDLE, so no car is built below.
        status = object.optInt("status", STATUS_IDLE);
        device = object.optString("device", "");
        arrears = object.optInt("arrears", 0);
        licenceColor = object.optString("licenceColor", "");
        onlineStatus = object.optString("onlineStatus", "");
        alarmStatus = object.optString("alarmStatus", "");
        // A missing or zero recordSourceType marks the record as created automatically.
        isAutoCreate = object.optInt("recordSourceType", 0) == 0;
        if (status == STATUS_TAKEN) {
            // A car is built only for a taken space; for other statuses mCar keeps its earlier
            // value, which is null on a new object.
            mCar = new CarObject(object.optString("licencePlate"));
            mCar.isBind = object.optBoolean("member", false);
            mCar.setMonthlyMember(object.optBoolean("monthlyMember", false));
            try {
                // mark is 1 when the arrears count is positive and 0 otherwise.
                mCar.mark = arrears > 0 ? 1 : 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        startTime = object.optString("startTime", "");
        // A missing "pre" stays 0 here, unlike in OrderObject.
        score = object.optInt("pre");
    }

    public boolean isOnline() {
        // Online only when onlineStatus is exactly "1"; an empty or missing status counts as
        // offline.
        return onlineStatus != null && onlineStatus.equals("1");
    }

    public boolean needForensics() {
        return needForensics == 1;
    }

    public String getDeviceName() {
        return device;
    }

    public boolean isMonthlyMember() {
        return mCar != null ? mCar.isMonthlyMember() : false;
    }

    public String getTruckSpaceName() {
        return spaceName;
    }

    public int getScore() {
        return score;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getParkId() {
        return parkId;
    }

    public void setParkId(String parkId) {
        this.parkId = parkId;
    }

    public boolean isTaken() {
        return status == STATUS_TAKEN;
    }

    public boolean isArrears() {
        return arrears > 0;
    }

    public String getLicencePlate() {
        // Gives an empty string rather than null when no car is set.
        return mCar != null ? mCar.plateNumber : "";
    }

    public CarObject getCar() {
        return mCar;
    }

    public boolean isAutoCreated() {
        return this.isAutoCreate;
    }

    public void setCar(CarObject car) {
        this.mCar = car;
    }

    public ParkingSpaceObject() {
    }

    public String getTimeInterval() {
        // Returns "" for a missing start time or one that does not match the yyyy-MM-dd HH:mm:ss
        // pattern; otherwise it formats the milliseconds since start with Tools.timeFormat3.
        if (null == startTime || startTime.length() == 0)
            return "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = simpleDateFormat.parse(startTime);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return Tools.timeFormat3(new Date().getTime() - date.getTime());
    }

    private ParkingSpaceObject(Parcel in) {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParkingSpaceObject> CREATOR = new Creator<ParkingSpaceObject>() {
        @Override
        public ParkingSpaceObject createFromParcel(Parcel in) {
            return new ParkingSpaceObject(in);
        }

        @Override
        public ParkingSpaceObject[] newArray(int size) {
            return new ParkingSpaceObject[size];
        }
    };

    @Override
    public int getItemType() {
        return 0;
    }
}
