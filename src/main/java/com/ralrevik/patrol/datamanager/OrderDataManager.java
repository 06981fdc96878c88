/*
 * Holds the order being viewed; later screens such as the bill list read it from here.
 */
package com.ralrevik.patrol.datamanager;

import com.ralrevik.patrol.datamodel.OrderObject;

/**
 * 当前查看的订单（打印、账单页面从这里取）
 */
public class OrderDataManager {
    private static OrderDataManager mInstance;
    /**
     * Null until setCurrentOrder() and again after release(); BillListFragment reads it without a
     * null check.
     */
    private OrderObject mCurrentOrder;

    public static synchronized OrderDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new OrderDataManager();
        }
        return mInstance;
    }

    public void setCurrentOrder(OrderObject order) {
        mCurrentOrder = order;
    }

    public OrderObject getCurrentOrder() {
        return mCurrentOrder;
    }

    /**
     * Clears the order before dropping the instance, so holders of the old instance also see null.
     */
    public void release() {
        mCurrentOrder = null;
        mInstance = null;
    }
}
