// 替身：BRVAH 2.x 的多类型条目接口（条目类型即 RecyclerView 的 view type）
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
