package com.ralrevik.utils;

import android.inputmethodservice.KeyboardView;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

/**
 * TODO(issue 4)
 */
public class KeyboardUtil {

    public interface OnKeyActionListener {
        void onKeyCode(int code);
    }

    public KeyboardUtil(FragmentActivity activity) {
    }

    public void setKeyboardView(KeyboardView keyboardView) {
    }

    public void setOnKeyboardAction(OnKeyActionListener listener) {
    }

    public void setEditText(EditText editText) {
    }

    public void setNumberPad(boolean number) {
    }

    public boolean isShow() {
        return false;
    }

    public void hideSoftInputMethod() {
    }

    public void showKeyboard() {
    }

    public void hideKeyboard() {
    }
}
