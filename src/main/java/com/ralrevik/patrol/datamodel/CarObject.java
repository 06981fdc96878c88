/*
 * Plain holder for a vehicle on a space: plate, member flag, arrears mark and monthly-member flag.
 */
package com.ralrevik.patrol.datamodel;

/**
 * 车位上的车辆
 */
public class CarObject {
    /**
     * Fields are package-private. isBind and mark have no setters here, so they stay false and 0
     * unless assigned from within this package.
     */
    String plateNumber;
    // 是否为会员车辆
    boolean isBind;
    // 1 表示有欠费
    int mark;
    boolean isMonthlyMember;

    public CarObject(String licencePlate) {
        plateNumber = licencePlate;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public boolean isBind() {
        return isBind;
    }

    public int getMark() {
        return mark;
    }

    public boolean isMonthlyMember() {
        return isMonthlyMember;
    }

    public void setMonthlyMember(boolean monthlyMember) {
        isMonthlyMember = monthlyMember;
    }
}
