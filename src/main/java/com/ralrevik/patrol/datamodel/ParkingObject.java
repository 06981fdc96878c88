/*
 * Holds one car park read from a server JSON object and passes it between Android components as a
 * Parcelable. getFromJSON fills the name, address, capacity and contact fields, works out the free
 * places from the total and used counts, and splits a comma-separated region string into province,
 * city and district. getFromJSON does not read coordinates or the arrears and no-plate counts, so
 * they are set only through setters. writeToParcel and the private parcel constructor move
 * fourteen values in the same fixed order.
 */
package com.ralrevik.patrol.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.base.OnContentFromServer;

import java.util.List;

import org.json.JSONObject;

public class ParkingObject implements MultiItemEntity, OnContentFromServer, Parcelable {
    String ID;
    String name;
    String address;
    String province;
    String city;
    String district;
    int parkingPlacesTotal;
    int parkingPlacesLeft;
    String latitude;
    String longtitude;
    String responseTel;
    String responsible;
    String rateInfo;
    int arrearsNum;
    int noPlateNum;
    String createTime;

    /**
     * Not filled by getFromJSON and not carried through the parcel.
     */
    List<ParkingSpaceObject> parkingSpaceList;

    public String getName() {
        return name;
    }

    public ParkingObject() {
    }

    /**
     * Builds and fills the object in one step; object must not be null, because getFromJSON calls
     * methods on it directly.
     */
    public ParkingObject(JSONObject object) {
        getFromJSON(object);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(String longtitude) {
        this.longtitude = longtitude;
    }

    public int getParkingPlacesTotal() {
        return parkingPlacesTotal;
    }

    public void setParkingPlacesTotal(int parkingPlacesTotal) {
        this.parkingPlacesTotal = parkingPlacesTotal;
    }

    public int getParkingPlacesLeft() {
        return parkingPlacesLeft;
    }

    public void setParkingPlacesLeft(int parkingPlacesLeft) {
        this.parkingPlacesLeft = parkingPlacesLeft;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getRateInfo() {
        return rateInfo;
    }

    public void setRateInfo(String rateInfo) {
        this.rateInfo = rateInfo;
    }

    public String getResponseTel() {
        return responseTel;
    }

    public void setResponseTel(String responseTel) {
        this.responseTel = responseTel;
    }

    public String getResponsible() {
        return responsible;
    }

    public void setResponsible(String responsible) {
        this.responsible = responsible;
    }

    @Override
    public void getFromJSON(JSONObject jsonObject) {
        // These keys are capitalised, unlike the others read below; missing keys give empty
        // strings.
        ID = jsonObject.optString("Id");
        name = jsonObject.optString("Name");
        address = jsonObject.optString("Address");
        parkingPlacesTotal = jsonObject.optInt("total", 0);
        int usedCount = jsonObject.optInt("use", 0);
        // Free places are total minus used, so total 50 and use 48 give 2; the result is not
        // clamped, so a use above the total gives a negative count.
        parkingPlacesLeft = parkingPlacesTotal - usedCount;
        // "Leveladdress" holds province, city and district separated by commas
        String levelAddress = jsonObject.optString("Leveladdress");
        // The address field keeps the "Address" value read earlier. split never returns null and
        // always yields at least one element, so province is always assigned; an empty
        // "Leveladdress" gives an empty province and leaves city and district unchanged.
        String[] addressArray = levelAddress.split(",");
        if (null != addressArray) {
            // Example: "A,B" sets province A and city B and leaves district as it was; any parts
            // after the third are ignored.
            province = addressArray[0];
            if (addressArray.length > 1)
                city = addressArray[1];
            if (addressArray.length > 2)
                district = addressArray[2];
        }
        rateInfo = jsonObject.optString("rateInfo");
        responseTel = jsonObject.optString("responseTel");
        responsible = jsonObject.optString("responsible");
        createTime = jsonObject.optString("createdTime");

    }

    public int getArrearsNum() {
        return arrearsNum;
    }

    public void setArrearsNum(int arrearsNum) {
        this.arrearsNum = arrearsNum;
    }

    public int getNoPlateNum() {
        return noPlateNum;
    }

    public void setNoPlateNum(int noPlateNum) {
        this.noPlateNum = noPlateNum;
    }

    /**
     * The factory Android uses to rebuild car parks from a parcel through the private constructor.
     */
    public static final Creator<ParkingObject> CREATOR = new Creator<ParkingObject>() {
        @Override
        public ParkingObject createFromParcel(Parcel in) {
            return new ParkingObject(in);
        }

        @Override
        public ParkingObject[] newArray(int size) {
            return new ParkingObject[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes twelve strings and then two ints; arrearsNum, noPlateNum and parkingSpaceList are
        // not written, so they come back at their default values.
        dest.writeString(ID);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(latitude);
        dest.writeString(longtitude);
        dest.writeString(createTime);
        dest.writeString(responseTel);
        dest.writeString(responsible);
        dest.writeString(rateInfo);
        dest.writeInt(parkingPlacesTotal);
        dest.writeInt(parkingPlacesLeft);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getItemType() {
        // All car parks share one adapter view type.
        return 0;
    }

    /**
     * Reads in the same order as writeToParcel, so a change to one needs the same change to the
     * other.
     */
    private ParkingObject(Parcel in) {
        ID = in.readString();
        name = in.readString();
        address = in.readString();
        province = in.readString();
        city = in.readString();
        district = in.readString();
        latitude = in.readString();
        longtitude = in.readString();
        createTime = in.readString();
        responseTel = in.readString();
        responsible = in.readString();
        rateInfo = in.readString();
        parkingPlacesTotal = in.readInt();
        parkingPlacesLeft = in.readInt();
    }

}
