// 替身：LovelyDialog 的公共部分：基于 android.app.AlertDialog，顶部彩色标题栏（着色图标 + 标题）
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * This stub is built on AlertDialog's own custom title, message and buttons; the library instead
 * inflates each subclass's layout from getLayout() into the dialog view.
 */
@SuppressWarnings("unchecked")
public abstract class AbsLovelyDialog<T extends AbsLovelyDialog<T>> {

    protected final Context mContext;
    protected final int mPadding;
    private final LinearLayout mTopView;
    private final ImageView mIconView;
    private final TextView mTitleView;
    private String mTitle;
    private String mMessage;
    private boolean mCancelable = true;
    private String mPositiveText, mNegativeText;
    private DialogInterface.OnClickListener mPositive, mNegative;
    private AlertDialog mDialog;

    public AbsLovelyDialog(Context context) {
        mContext = context;
        mPadding = (int) (16 * context.getResources().getDisplayMetrics().density);
        mTopView = new LinearLayout(context);
        mTopView.setGravity(Gravity.CENTER_VERTICAL);
        mTopView.setPadding(mPadding, mPadding, mPadding, mPadding);
        mTopView.setBackgroundColor(Color.DKGRAY);
        mIconView = new ImageView(context);
        mIconView.setVisibility(View.GONE);
        mIconView.setPadding(0, 0, mPadding, 0);
        mTopView.addView(mIconView);
        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTextSize(18);
        mTopView.addView(mTitleView);
    }

    public T setTopColorRes(int colorRes) {
        mTopView.setBackgroundColor(ContextCompat.getColor(mContext, colorRes));
        return (T) this;
    }

    public T setIcon(int iconRes) {
        mIconView.setImageResource(iconRes);
        mIconView.setVisibility(View.VISIBLE);
        return (T) this;
    }

    public T setIconTintColor(int color) {
        mIconView.setColorFilter(color);
        return (T) this;
    }

    // 显示之后调用也会更新标题（进度对话框用它刷新进度）
    public T setTitle(String title) {
        mTitle = title;
        mTitleView.setText(title);
        if (mDialog != null) mDialog.setTitle(title);
        return (T) this;
    }

    public T setMessage(String message) {
        mMessage = message;
        if (mDialog != null) mDialog.setMessage(message);
        return (T) this;
    }

    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) mDialog.setCancelable(cancelable);
        return (T) this;
    }

    protected void setPositive(String text, DialogInterface.OnClickListener listener) {
        mPositiveText = text;
        mPositive = listener;
    }

    // 按钮回调 View.OnClickListener（可为 null），之后对话框自行关闭
    protected void setNegative(String text, final View.OnClickListener listener) {
        mNegativeText = text;
        mNegative = clickOf(listener);
    }

    protected static DialogInterface.OnClickListener clickOf(final View.OnClickListener listener) {
        return (dialog, which) -> {
            if (listener != null) listener.onClick(((AlertDialog) dialog).getButton(which));
        };
    }

    /** 子类在这里加入内容（输入框、列表、进度条） */
    protected void onBuild(AlertDialog.Builder builder) {
    }

    /**
     * The builder runs only on the first create or show, so buttons set after that never appear;
     * the library builds its dialog in the constructor, so later setters still apply.
     */
    public Dialog create() {
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setCustomTitle(mTopView)
                    .setCancelable(mCancelable);
            if (mMessage != null) builder.setMessage(mMessage);
            if (mPositiveText != null) builder.setPositiveButton(mPositiveText, mPositive);
            if (mNegativeText != null) builder.setNegativeButton(mNegativeText, mNegative);
            onBuild(builder);
            mDialog = builder.create();
            if (mTitle != null) mDialog.setTitle(mTitle);
        }
        return mDialog;
    }

    public Dialog show() {
        Dialog dialog = create();
        dialog.show();
        return dialog;
    }

    public void dismiss() {
        if (mDialog != null) mDialog.dismiss();
    }
}
