/*
 * Drives a custom KeyboardView for entering a plate one box at a time. The caller points it at the
 * current EditText; each key writes its character into that box, then an OnKeyActionListener gets
 * the code so it can move focus, calling setEditText and setNumberPad. Delete clears a box that
 * has text; in an empty box it first tells the listener, then clears whichever box is current
 * afterwards. setKeyboardView must be called before setNumberPad, isShow, showKeyboard and
 * hideKeyboard, which use the view directly.
 */
package com.ralrevik.utils;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.ralrevik.R;

/**
 * 车牌键盘：第一位用省份简称键盘，其余用字母数字键盘；按键字符写入当前的车牌框
 */
public class KeyboardUtil {

    public interface OnKeyActionListener {
        void onKeyCode(int code);
    }

    FragmentActivity mActivity;
    KeyboardView mKeyboardView;
    Keyboard mProvinceKeyboard;
    Keyboard mNumberKeyboard;
    EditText mEditText;
    OnKeyActionListener mListener;

    public KeyboardUtil(FragmentActivity activity) {
        mActivity = activity;
        mProvinceKeyboard = new Keyboard(activity, R.xml.keyboard_province);
        mNumberKeyboard = new Keyboard(activity, R.xml.keyboard_number);
    }

    public void setKeyboardView(KeyboardView keyboardView) {
        mKeyboardView = keyboardView;
        // Entry always starts on the province layout.
        mKeyboardView.setKeyboard(mProvinceKeyboard);
        // No magnified preview pops up above pressed keys.
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                boolean delete = primaryCode == Keyboard.KEYCODE_DELETE;
                // 删除：当前框有字符就清空它
                if (delete && mEditText != null && mEditText.length() > 0) {
                    mEditText.getText().clear();
                    return;
                }
                if (mEditText != null && !delete) {
                    Editable editable = mEditText.getText();
                    int start = Math.max(mEditText.getSelectionStart(), 0);
                    // The key code is used as the character itself, so a key with code 65 types
                    // 'A'. The text is inserted at the cursor; getSelectionStart gives -1 when
                    // there is none, and that is clamped to 0, the start.
                    editable.insert(start, String.valueOf((char) primaryCode));
                }
                if (mListener != null) {
                    // The listener runs after the insert, so the box already holds the new
                    // character; it is not called for a delete that just cleared a box, because
                    // that path returns early.
                    mListener.onKeyCode(primaryCode);
                }
                // 当前框已空：监听者回到上一框后，清空那一框
                if (delete && mEditText != null) {
                    // Example: box 3 is empty and delete is pressed; the listener calls
                    // setEditText(box 2), and this line then clears box 2.
                    mEditText.getText().clear();
                }
            }

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeUp() {
            }
        });
    }

    public void setOnKeyboardAction(OnKeyActionListener listener) {
        mListener = listener;
    }

    public void setEditText(EditText editText) {
        // Needs a non-null box, because the next call uses it at once.
        mEditText = editText;
        // 车牌框只用车牌键盘
        mEditText.setShowSoftInputOnFocus(false);
    }

    public void setNumberPad(boolean number) {
        mKeyboardView.setKeyboard(number ? mNumberKeyboard : mProvinceKeyboard);
    }

    public boolean isShow() {
        // Checks only the keyboard view's visibility, not the system keyboard.
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void hideSoftInputMethod() {
        if (mEditText != null) {
            mEditText.setShowSoftInputOnFocus(false);
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = mActivity.getCurrentFocus();
        if (imm != null && focus != null) {
            // Hides the system keyboard from the focused view's window; if nothing has focus,
            // nothing is hidden.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void showKeyboard() {
        mKeyboardView.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
    }
}
