// 替身：LovelyDialog 的文字输入对话框（输入框 id 为 android.R.id.edit）
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

public class LovelyTextInputDialog extends AbsLovelyDialog<LovelyTextInputDialog> {

    private final EditText mInput;

    public LovelyTextInputDialog(Context context) {
        super(context);
        mInput = new EditText(context);
        mInput.setId(android.R.id.edit);
    }

    public LovelyTextInputDialog setInitialInput(String text) {
        mInput.setText(text);
        return this;
    }

    public LovelyTextInputDialog setConfirmButton(String text, final OnTextInputConfirmListener listener) {
        setPositive(text, (dialog, which) -> {
            if (listener != null) listener.onTextInputConfirmed(mInput.getText().toString());
        });
        return this;
    }

    public LovelyTextInputDialog setNegativeButton(String text, View.OnClickListener listener) {
        setNegative(text, listener);
        return this;
    }

    @Override
    protected void onBuild(AlertDialog.Builder builder) {
        builder.setView(mInput);
    }

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }
}
