// 替身：LovelyDialog 的进度对话框（不定进度条 + 标题/消息）
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class LovelyProgressDialog extends AbsLovelyDialog<LovelyProgressDialog> {

    public LovelyProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onBuild(AlertDialog.Builder builder) {
        ProgressBar bar = new ProgressBar(mContext);
        bar.setIndeterminate(true);
        bar.setPadding(mPadding, mPadding, mPadding, mPadding);
        builder.setView(bar);
    }
}
