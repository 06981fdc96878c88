/*
 * Shows the bills of the order stored in OrderDataManager. The list is filled locally from that
 * order, with no network call, both when the view is set up and on refresh.
 */
package com.ralrevik.patrol.fragments;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.R;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.patrol.datamanager.OrderDataManager;
import com.ralrevik.patrol.datamodel.OrderObject;
import com.ralrevik.utils.Tools;

/**
 * 账单列表：当前订单（OrderDataManager）的账单
 */
public class BillListFragment extends BaseDataFragment {

    @Override
    public void onRefreshData() {
        loadBills();
    }

    /**
     * Bills come in one batch from the order, so there is no paging.
     */
    @Override
    public void onLoadMoreData() {
    }

    @Override
    public void handleCustomMessage(Message msg) {
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public View getViewLayout(LayoutInflater inflater) {
        return null;
    }

    @Override
    public void setupViews(View view) {
        loadBills();
    }

    @Override
    public void setupViewHolder(BaseViewHolder holder, MultiItemEntity entity) {
        OrderObject.BillEntity bill = (OrderObject.BillEntity) entity;
        holder.setText(R.id.bill_serial_number, String.format("账单编号：%s", bill.billserialnum));
        holder.setText(R.id.bill_time, String.format("时间：%s", bill.creatortime));
        // Both amounts go through Tools.getCostYuan before display.
        holder.setText(R.id.bill_money, String.format("应缴：%s元  实缴：%s元", Tools.getCostYuan(bill.shouldmoney), Tools.getCostYuan(bill.realitymoney)));
        // paystatus "0" 为未缴（与 OrderObject 统计欠费笔数一致）
        holder.setText(R.id.bill_pay_status, bill.paystatus.equals("0") ? "未缴费" : "已缴费");
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter adapter) {
        adapter.adapterAddItemType(0, R.layout.bill_item);
    }

    /**
     * Precondition: OrderDataManager must hold a current order, or getCurrentOrder() is null and
     * this throws. The list is replaced, not appended, so repeated refreshes do not duplicate
     * rows.
     */
    private void loadBills() {
        dataList().clear();
        dataList().addAll(OrderDataManager.getInstance().getCurrentOrder().getBillList());
        notifyDatasetChanged();
        // Sends the same what=4 message that the other list fragments send after a successful
        // load.
        mHanlder.sendEmptyMessage(4);
    }
}
