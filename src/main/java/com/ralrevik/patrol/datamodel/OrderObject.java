/*
 * Holds one parking order read from a server JSON object and passes it between Android components
 * as a Parcelable. getFromJSON fills the fields, splits the image URL lists, builds a BillEntity
 * for each bill, sums the bill amounts into two float totals and, when the object was built with
 * STATUS_ALL, works out the status from those totals. The getters turn that state into display
 * text: status labels, two-decimal money strings and durations from the parsed start time, which
 * is cached in sDate. The parcel constructor reads values in exactly the order writeToParcel
 * writes them, and only some of the fields are carried.
 */
package com.ralrevik.patrol.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.base.OnContentFromServer;
import com.ralrevik.utils.Tools;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderObject implements MultiItemEntity, OnContentFromServer, Parcelable {
    String orderID;
    /**
     * Starts as STATUS_ON_GOING; the OrderObject(int) constructor can set another value before
     * parsing, and getFromJSON replaces it only when it is STATUS_ALL.
     */
    int iStatus = STATUS_ON_GOING;
    /**
     * Set from the numeric recordsourcetype value; stays CREATE_BY_SYSTEM when that key is missing
     * or not a number.
     */
    int iCreateType = CREATE_BY_SYSTEM;
    String orderNumber;
    String licencePlate;
    String parkName;
    String startTime;
    String endTime;
    /**
     * Sums of every bill's shouldmoney and realitymoney, reset to zero before each bill pass in
     * getFromJSON.
     */
    float fTotalShouldMoney;
    float fTotalRealityMoney;
    String parkSpaceNumber;
    String carTypeID;
    List<String> outImageURLs;
    String lastForensicsTime;
    boolean isDoubleFare;
    boolean isArrears;
    int score;
    /**
     * Parsed startTime, cached for getSumTime and getTimeInterval; null when startTime is empty or
     * does not match the date pattern, and not carried through the parcel.
     */
    Date sDate;
    public boolean isSelected;

    List<BillEntity> billList;
    /**
     * Counts bills whose paystatus is "0"; it is incremented per bill and never reset.
     */
    private int iBillArrearsNum;

    String arrearsNum;
    String arrearsAmount;
    ArrayList<String> enterImageURLs;
    ArrayList<String> forensicsImageURLs;
    public static final int STATUS_ON_GOING = 0;
    public static final int STATUS_UNPAID = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_FREE = 3;
    /**
     * Passed to OrderObject(int) so that getFromJSON works out the real status from the bills;
     * getStatusString has no label of its own for it.
     */
    public static final int STATUS_ALL = -1;
    public static final int CREATE_BY_SYSTEM = 0;
    public static final int CREATE_BY_MANUAL = 1;
    String creatortime;
    String creatoruserid;
    String customeruserid;
    String deviceid;
    String enabledmark;
    String lastmodifytime;
    String lastmodifyuserid;
    String notes;
    String parkingId;
    String pauseDate;
    String parkingstatus;
    /**
     * Hold the raw shouldmoney and realitymoney strings of the last bill parsed, overwritten on
     * each bill; the totals are kept in the float fields.
     */
    String shouldMoney;
    String realitymoney;
    String truckSpaceId;
    /**
     * Creates empty lists so that getFromJSON can append to them and the list getters do not
     * return null for an object built this way.
     */
    public OrderObject() {
        enterImageURLs = new ArrayList<>();
        outImageURLs = new ArrayList<>();
        forensicsImageURLs = new ArrayList<>();
        billList = new ArrayList<>();
    }

    public OrderObject(int iStatus) {
        this();
        this.iStatus = iStatus;
    }

    /**
     * Converts the raw arrearsNum string, which is "0" when the JSON lacked it, through
     * Tools.stringToInt.
     */
    public int getArrearsNum() {
        return Tools.stringToInt(arrearsNum);
    }

    public String getArrearsAmount() {
        return arrearsAmount;
    }

    public String getOrderID() {
        return orderID;
    }

    public int getStatus() {
        return iStatus;
    }

    public void setStatus(int iStatus) {
        this.iStatus = iStatus;
    }

    /**
     * Returns a fixed label for each of the four order states; STATUS_ALL and any other value fall
     * through the switch to the last label.
     */
    public String getStatusString() {
        switch (iStatus) {
            case STATUS_UNPAID:
                return "待缴费";
            case STATUS_ON_GOING:
                return "进行中";
            case STATUS_FINISHED:
                return "已完成";
            case STATUS_FREE:
                return "免费";
            default:
        }
        return "状态异常";
    }

    public int getPlateScore() {
        return score;
    }

    public String getParkName() {
        return parkName;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getLicencePlate() {
        return licencePlate;
    }

    public void setLicencePlate(String licencePlate) {
        this.licencePlate = licencePlate;
    }

    String licenceplatecolor;

    public String getLicenceplatecolor() {
        return licenceplatecolor;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getShouldMoney() {
        // Formats with the default locale to two decimals, so a total of 12.5 gives "12.50".
        return String.format("%.2f", fTotalShouldMoney);
    }

    /**
     * Duration from startTime to endTime. sDate is cached from startTime on first use. An empty or
     * unparseable startTime or endTime parses to null, so the result stays "0".
     */
    public String getSumTime() {
        String sTime = "0";
        if (sDate == null)
            sDate = getFormatDate(startTime);
        // endTime is parsed on every call and never cached, so the result stays "0" while endTime
        // is empty.
        Date date2 = getFormatDate(endTime);
        if (date2 != null && sDate != null) {
            sTime = Tools.timeFormat2(date2.getTime() - sDate.getTime());
        }

        return sTime;
    }

    public String getParkSpaceNumber() {
        return parkSpaceNumber;
    }

    public void setParkSpaceNumber(String parkSpaceNumber) {
        this.parkSpaceNumber = parkSpaceNumber;
    }

    public ArrayList<String> getEnterImageURLs() {
        return enterImageURLs;
    }

    public ArrayList<String> getForensicsImageURLs() {
        return forensicsImageURLs;
    }

    public List<String> getOutImageURLs() {
        return outImageURLs;
    }

    /**
     * True for iCreateType 0, which is also the value kept when recordsourcetype is missing or not
     * numeric.
     */
    public boolean isCreatedAuto() {
        return iCreateType == CREATE_BY_SYSTEM;
    }

    public String getLastForensicsTime() {
        return lastForensicsTime;
    }

    public boolean isDoubleFare() {
        return isDoubleFare;
    }

    public boolean isArrears() {
        return isArrears;
    }

    public void setDoubleFareState(boolean isDoubleFare) {
        this.isDoubleFare = isDoubleFare;
    }

    public String getCarType() {
        return carTypeID;
    }

    @Override
    public void getFromJSON(JSONObject object) {
        // Missing keys take the defaults given here; optString with no default gives an empty
        // string.
        isArrears = object.optBoolean("arrears", false);
        carTypeID = object.optString("cartype", "0");
        creatortime = object.optString("creatortime");
        creatoruserid = object.optString("creatoruserid");
        customeruserid = object.optString("customeruserid");
        deviceid = object.optString("deviceid", "0");
        enabledmark = object.optString("enabledmark", "1");
        endTime = object.optString("endDate", "");
        orderID = object.optString("id");
        // True only for the string "1"; a JSON number 1 also reads as "1" through optString.
        isDoubleFare = object.optString("isDoubleCharge", "0").equals("1");
        lastmodifytime = object.optString("lastmodifytime");
        lastmodifyuserid = object.optString("lastmodifyuserid");
        licencePlate = object.optString("licenceplate", "");
        licenceplatecolor = object.optString("licenceplatecolor", "5");
        notes = object.optString("notes");
        parkingId = object.optString("parkingId", "");
        orderNumber = object.optString("parkingorderserialnum");
        parkName = object.optString("parkName");
        parkingstatus = object.optString("parkingstatus", "0");
        pauseDate = object.optString("pauseDate");
        // A missing or zero "pre" becomes 100, so getFromJSON never stores a score of 0.
        score = object.optInt("pre", 0);
        if (score == 0){
            score = 100;
        }
        arrearsAmount = object.optString("arrearsAmount", "0");
        arrearsNum = object.optString("arrearsNum", "0");
        try {
            String recordSourceType = object.optString("recordsourcetype");
            // A missing or non-numeric recordsourcetype makes valueOf throw NumberFormatException,
            // and the catch keeps the previous iCreateType.
            iCreateType = Integer.valueOf(recordSourceType);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        startTime = object.optString("startDate");
        parkSpaceNumber = object.optString("spaceName");

        truckSpaceId = object.optString("truckspaceid");

        String strImageURLs = object.optString("inurl");
        // split never returns null; an empty inurl gives one empty element, which the length check
        // drops. Any entry of ten characters or fewer is skipped.
        String[] strings = strImageURLs.split(",");
        if (strings != null) {
            for (String string : strings) {
                if (string.length() > 10) {
                    enterImageURLs.add(string);
                }
            }
        }

        strImageURLs = object.optString("outurl");
        // Uses the same length filter as inurl, after first checking that outurl is not empty.
        if (strImageURLs != null && strImageURLs.length() > 0) {
            strings = strImageURLs.split(",");
            if (strings != null) {
                for (String string : strings) {
                    if (string.length() > 10) {
                        outImageURLs.add(string);
                    }
                }
            }
        }

        // Refreshes the cached start date from the new startTime and replaces any value cached
        // earlier.
        sDate = getFormatDate(startTime);

        JSONArray array = object.optJSONArray("forurl");
        if (array != null && array.length() > 0) {
            for (int index = 0; index < array.length(); ++index) {
                String image = array.optString(index);
                // Forensics images are added as given, without the length filter used for inurl
                // and outurl.
                forensicsImageURLs.add(image);
            }
        }
        array = object.optJSONArray("parkingRecordBillEntityList");
        // The totals restart from zero, but billList and iBillArrearsNum are appended to, so a
        // second call adds the same bills to the list and the count again.
        fTotalShouldMoney = 0;
        fTotalRealityMoney = 0;
        if (array != null && array.length() > 0) {
            for (int index = 0; index < array.length(); ++index) {
                OrderObject.BillEntity entity = new OrderObject.BillEntity();
                JSONObject object1 = array.optJSONObject(index);
                entity.paytype = object1.optInt("paytype", 1);
                entity.paystatus = object1.optString("paystatus");
                entity.billmergeid = object1.optString("billmergeid");
                entity.billserialnum = object1.optString("billserialnum");
                entity.creatortime = object1.optString("creatortime");
                entity.originalshouldmoney = object1.optString("originalshouldmoney", "0");
                entity.paytime = object1.optString("paytime");
                entity.realitymoney = object1.optString("realitymoney");
                entity.shouldmoney = object1.optString("shouldmoney");
                // optDouble with no default gives NaN when amountofrelief is missing.
                entity.amountofrelief = (float)object1.optDouble("amountofrelief");

                // Example: bills with shouldmoney "3.00" and "2.50" give fTotalShouldMoney 5.5,
                // and shouldMoney ends as "2.50".
                shouldMoney = object1.optString("shouldmoney", "0");
                fTotalShouldMoney += Tools.numStringToFloat(shouldMoney);
                realitymoney = object1.optString("realitymoney", "0");
                fTotalRealityMoney += Tools.numStringToFloat(realitymoney);
                // paystatus defaults to an empty string, so equals is never called on null; status
                // "0" counts as an unpaid bill and other values change nothing.
                if (entity.paystatus.equals("0")){
                    ++iBillArrearsNum;
                }else if (entity.paystatus.equals("2")){

                }
                billList.add(entity);
            }

        }
        // Derive the status from the bills when the caller asked for all statuses
        if (iStatus == STATUS_ALL){
            // Checked in order: arrears or any amount due gives UNPAID, then money paid or a
            // non-blank end time gives FINISHED, and anything else gives ON_GOING. Example:
            // arrears false, due 0 and paid 5.0 give FINISHED.
            if (isArrears || fTotalShouldMoney > 0){
                iStatus = STATUS_UNPAID;
            }else if (fTotalRealityMoney > 0 || Tools.isStringNotBlank(endTime)){
                iStatus = STATUS_FINISHED;
            }else {
                iStatus = STATUS_ON_GOING;
            }
        }
        // Defaults to an empty string when the key is missing.
        lastForensicsTime = object.optString("lastForensicsTime", "");
    }

    public String getRealityMoney() {
        return String.format("%.2f", fTotalRealityMoney);
    }


    public List<BillEntity> getBillList() {
        return billList;
    }

    public int getiBillArrearsNum() {
        return iBillArrearsNum;
    }

    public void setPlateScore(int score){
        this.score = score;
    }

    private Date getFormatDate(String sDate) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; a parse error
        // or a null input is caught and gives null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = simpleDateFormat.parse(sDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * One bill row; it is Serializable so that writeList can store it in the parcel.
     */
    public static class BillEntity implements MultiItemEntity, Serializable {
        public String paystatus;
        public String billmergeid;
        public String billserialnum;
        public String creatortime;
        public String originalshouldmoney;
        public String paytime;
        public String realitymoney;
        public String shouldmoney;
        public float amountofrelief;
        public int paytype;

        @Override
        public int getItemType() {
            // Every bill uses the same adapter view type.
            return 0;
        }
    }

    @Override
    public String toString() {
        // Gives Object's default class-name-and-hash string, not the order's fields.
        return super.toString();
    }

    /**
     * Elapsed time from start until now, based on the cached sDate. An empty or unparseable start
     * gives "".
     */
    public String getTimeInterval() {
        if (null == sDate)
            sDate = getFormatDate(startTime);
        if (null == sDate)
            return "";
        // Milliseconds from the cached start to the current time, formatted by Tools.timeFormat2.
        return Tools.timeFormat2(new Date().getTime() - sDate.getTime());
    }

    /**
     * Reads values in the same order writeToParcel writes them; sDate, notes and the creator and
     * modifier fields are not carried, so they come back null and sDate is parsed again on first
     * use.
     */
    private OrderObject(Parcel in) {
        orderID = in.readString();
        orderNumber = in.readString();
        iStatus = in.readInt();
        iCreateType = in.readInt();
        licencePlate = in.readString();
        parkName = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        fTotalShouldMoney = in.readFloat();
        fTotalRealityMoney = in.readFloat();
        parkSpaceNumber = in.readString();
        carTypeID = in.readString();
        isDoubleFare = in.readInt() == 1;
        isArrears = in.readInt() == 1;
        score = in.readInt();
        enterImageURLs = in.createStringArrayList();
        outImageURLs = in.createStringArrayList();
        forensicsImageURLs = in.createStringArrayList();
        licenceplatecolor = in.readString();
        arrearsNum = in.readString();
        arrearsAmount = in.readString();
        iBillArrearsNum = in.readInt();
        billList = new ArrayList<>();
        // Fills a new list from the parcel, loading BillEntity through its own class loader.
        in.readList(billList, BillEntity.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added here needs a read at the same position in the parcel constructor,
        // otherwise every later value is read at the wrong position.
        dest.writeString(orderID);
        dest.writeString(orderNumber);
        dest.writeInt(iStatus);
        dest.writeInt(iCreateType);
        dest.writeString(licencePlate);
        dest.writeString(parkName);
        dest.writeString(getStartTime());
        dest.writeString(getEndTime());
        dest.writeFloat(fTotalShouldMoney);
        dest.writeFloat(fTotalRealityMoney);
        dest.writeString(parkSpaceNumber);
        dest.writeString(carTypeID);
        dest.writeInt(isDoubleFare ? 1 : 0);
        dest.writeInt(isArrears ? 1 : 0);
        dest.writeInt(score);
        dest.writeStringList(enterImageURLs);
        dest.writeStringList(outImageURLs);
        dest.writeStringList(forensicsImageURLs);
        dest.writeString(licenceplatecolor);
        dest.writeString(arrearsNum);
        dest.writeString(arrearsAmount);
        dest.writeInt(iBillArrearsNum);
        dest.writeList(billList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The factory Android uses to rebuild orders from a parcel through the private constructor.
     */
    public static final Creator<OrderObject> CREATOR = new Creator<OrderObject>() {
        @Override
        public OrderObject createFromParcel(Parcel in) {
            return new OrderObject(in);
        }

        @Override
        public OrderObject[] newArray(int size) {
            return new OrderObject[size];
        }
    };

    @Override
    public int getItemType() {
        // All orders share one adapter view type.
        return 0;
    }
}
