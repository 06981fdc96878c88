/*
 * Base for list screens. onCreateView builds a RecyclerView inside a pull-to-refresh layout and
 * combines it with the subclass's own view. Subclasses register row layouts, bind each row, and
 * load data into the shared list. Pulling down calls onRefreshData. The subclass then fills
 * dataList, calls notifyDatasetChanged, and posts a message to mHanlder, whose codes end the
 * refresh, show an error, or return to the login screen. The helpers that touch the adapter work
 * only after onCreateView has run.
 */
package com.ralrevik.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.utils.Tools;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表类页面的基类：子类的视图在上（或其中的 base_list_container 里），下拉刷新的列表在下
 */
public abstract class BaseDataFragment extends Fragment {

    /**
     * Created once per fragment and handed to every adapter, so loaded rows survive a rebuild of
     * the view.
     */
    private final List<MultiItemEntity> mDataList = new ArrayList<>();
    private BaseTemplateAdapter mAdapter;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;

    /**
     * 2 回到登录，3 显示 obj 中的错误信息，4 列表已更新；其它交给子类
     */
    protected Handler mHanlder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 2:
                    // When the fragment is detached, getActivity is null and backToLogin returns
                    // without clearing the token.
                    AppBase.getInstance().backToLogin(getActivity());
                    break;
                case 3:
                    if (mRefreshLayout != null) {
                        // Passing false ends the refresh animation marked as failed.
                        mRefreshLayout.finishRefresh(false);
                    }
                    Tools.showInfoDialog(getActivity(), (String) msg.obj);
                    break;
                case 4:
                    if (mRefreshLayout != null) {
                        mRefreshLayout.finishRefresh();
                    }
                    break;
                default:
                    handleCustomMessage(msg);
            }
        }
    };

    public abstract void onRefreshData();

    public abstract void onLoadMoreData();

    public abstract void handleCustomMessage(Message msg);

    public abstract RecyclerView.LayoutManager getLayoutManager();

    public abstract View getViewLayout(LayoutInflater inflater);

    public abstract void setupViews(View view);

    public abstract void setupViewHolder(BaseViewHolder helper, MultiItemEntity entity);

    public abstract void bindCellViewLayout(BaseTemplateAdapter adapter);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mAdapter = new BaseTemplateAdapter(mDataList);
        // The adapter must exist before this call so the subclass can register its item types
        // through adapterAddItemType.
        bindCellViewLayout(mAdapter);

        mRecyclerView = new RecyclerView(inflater.getContext());
        mRecyclerView.setLayoutManager(getLayoutManager());
        mRecyclerView.setAdapter(mAdapter);

        mRefreshLayout = new SmartRefreshLayout(inflater.getContext());
        // 没有头部时下拉刷新（含 autoRefresh）不会发生
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(inflater.getContext()));
        // Only pull-down refresh is enabled, so nothing in this class calls onLoadMoreData.
        mRefreshLayout.setEnableLoadMore(false);
        // 列表占满刷新布局，否则只有内容那么宽
        mRefreshLayout.addView(mRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                onRefreshData();
            }
        });

        View contentView = getViewLayout(inflater);
        View rootView;
        // If the subclass layout contains base_list_container, the list goes inside it. Otherwise
        // the list is placed below the whole layout.
        ViewGroup listContainer = contentView == null ? null : contentView.findViewById(R.id.base_list_container);
        if (listContainer != null) {
            listContainer.addView(mRefreshLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootView = contentView;
        } else {
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            if (contentView != null) {
                layout.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A height of 0 with weight 1 lets the list take all the height left under the header
            // view.
            layout.addView(mRefreshLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            rootView = layout;
        }

        // Receives null when getViewLayout returned null, so subclasses that return no header must
        // not touch the view.
        setupViews(contentView);
        return rootView;
    }

    public List<MultiItemEntity> dataList() {
        return mDataList;
    }

    public void notifyDatasetChanged() {
        if (mAdapter != null) {
            // Does nothing before onCreateView. Rows added to dataList earlier still appear once
            // the adapter is built, because the adapter wraps that same list.
            mAdapter.notifyDataSetChanged();
        }
    }

    public SmartRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setOnItemClick(BaseQuickAdapter.OnItemClickListener listener) {
        // This helper, like the other adapter helpers below, needs onCreateView to have run first,
        // because mAdapter is null before then.
        mAdapter.setOnItemClickListener(listener);
    }

    public void setDataEmptyView(View view) {
        mAdapter.setEmptyView(view);
    }

    public void openAnimation() {
        mAdapter.openLoadAnimation();
    }

    /**
     * 多种行类型的列表适配器，每行交给子类的 setupViewHolder 绑定
     */
    public class BaseTemplateAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

        BaseTemplateAdapter(List<MultiItemEntity> data) {
            super(data);
        }

        public void adapterAddItemType(int itemType, int layoutResId) {
            addItemType(itemType, layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, MultiItemEntity item) {
            setupViewHolder(helper, item);
        }
    }
}
