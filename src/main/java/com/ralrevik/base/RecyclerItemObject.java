/*
 * A row in settings-style lists, with an optional icon, tint, badge count and click action stored
 * in public fields.
 */
package com.ralrevik.base;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * 设置类列表的一行：0 可进入的行，1 分隔，2 只显示值的行
 */
public class RecyclerItemObject implements MultiItemEntity {
    public String title;
    public String value;
    public int imgID;
    public int tintColorRes;
    public int iBadgeNumber;
    public int iType;
    public OnItemClick mAction;

    public interface OnItemClick {
        void onClick(RecyclerItemObject item);
    }

    public RecyclerItemObject(String title, int type) {
        this.title = title;
        this.iType = type;
    }

    public void setClickAction(OnItemClick action) {
        mAction = action;
    }

    /**
     * 分隔行用 1，其余（含只显示值的行）都用单元格布局 0
     */
    @Override
    public int getItemType() {
        // Types 0 and 2 share the cell layout; for example, type 2 returns 0. Only type 1 selects
        // the divider layout.
        return iType == 1 ? 1 : 0;
    }
}
