/*
 * Drives a custom on-screen keyboard for a row of plate-entry boxes. The constructor wires a
 * KeyboardUtil to the container's keyboard view. OnFocused points the keyboard at the focused box
 * and picks its pad, and toggleKeyboard shows or hides the keyboard.
 */
package com.ralrevik.views;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.ralrevik.R;
import com.ralrevik.base.BaseInputViewControl;
import com.ralrevik.utils.KeyboardUtil;

public class PlateInputViewControl extends BaseInputViewControl 
	implements BaseInputViewControl.OnInputCallback  {

    KeyboardUtil mKeyboardUtil;
    /**
     * Index of the eighth box, which setLastCodeShow shows or hides.
     */
    private static final int LAST_CODE_INDEX = 7;

	/**
	 * 构造函数
	 *
	 * @param context         上下文
	 * @param containerView   plate input view
	 */
    public PlateInputViewControl(FragmentActivity context, View containerView) {
        super(context, containerView);

        mKeyboardUtil = new KeyboardUtil(context);

        KeyboardView keyboardView = containerView.findViewById(R.id.main_keyboard_view);
        mKeyboardUtil.setKeyboardView(keyboardView);
        mKeyboardUtil.setOnKeyboardAction(new KeyboardUtil.OnKeyActionListener() {

			@Override
			public void onKeyCode(int code) {
				// This listener handles only the delete code and passes it to the inherited
				// keyDeleteAction.
				if(code == Keyboard.KEYCODE_DELETE) {
					PlateInputViewControl.this.keyDeleteAction();
				}
			}

		});

        // Registers this object as the base class's input callback, whose OnFocused override is
        // below.
        setInputCallback(this);
    }

    @Override
    public void OnFocused(EditText editText) {
        mKeyboardUtil.setEditText(editText);
        //第0个字符框不使用数字键盘
        boolean isFirstBox = editText.getId() == R.id.plate_input_0;
        // Box plate_input_0 gets the non-number keyboard, and every other box gets the number pad.
        mKeyboardUtil.setNumberPad(!isFirstBox);

        // Hides the system soft input so it does not show alongside the custom keyboard, and skips
        // both steps when the keyboard is already visible.
        if (!mKeyboardUtil.isShow()) {
            mKeyboardUtil.hideSoftInputMethod();
            mKeyboardUtil.showKeyboard();
        }
    }

    public void setLastCodeShow(boolean show) {
        EditText et = this.getEditText(LAST_CODE_INDEX);
        if (et != null) {
            // GONE rather than INVISIBLE, so a hidden box takes no layout space.
            et.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void toggleKeyboard() {
        if (!mKeyboardUtil.isShow()) {
            mKeyboardUtil.hideSoftInputMethod();
            mKeyboardUtil.showKeyboard();
            
            EditText firstEt = getEditText(0);
            // On opening, the first box is given focus unless it already has it.
            if (firstEt != null && !firstEt.hasFocus()) { 
            	firstEt.requestFocus();
            }
        } else {
            mKeyboardUtil.hideKeyboard();
        }
    }

    public boolean isKeyboardShow() {
        return mKeyboardUtil.isShow();
    }

}
