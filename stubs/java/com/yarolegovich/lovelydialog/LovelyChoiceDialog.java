// 替身：LovelyDialog 的单选列表对话框（AlertDialog 的列表项）
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;

import java.util.List;

public class LovelyChoiceDialog extends AbsLovelyDialog<LovelyChoiceDialog> {

    private String[] mItems;
    private OnItemSelectedListener<String> mListener;

    public LovelyChoiceDialog(Context context) {
        super(context);
    }

    /**
     * Takes only String items, whereas LovelyDialog's own setItems is generic over the item type T
     * and its listener.
     */
    public LovelyChoiceDialog setItems(String[] items, OnItemSelectedListener<String> listener) {
        mItems = items;
        mListener = listener;
        return this;
    }

    public LovelyChoiceDialog setItems(List<String> items, OnItemSelectedListener<String> listener) {
        return setItems(items.toArray(new String[0]), listener);
    }

    @Override
    protected void onBuild(AlertDialog.Builder builder) {
        if (mItems == null) return;
        builder.setItems(mItems, (dialog, which) -> {
            if (mListener != null) mListener.onItemSelected(which, mItems[which]);
        });
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }
}
