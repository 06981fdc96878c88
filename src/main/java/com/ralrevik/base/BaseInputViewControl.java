/*
 * Links a row of EditText blanks, each meant to hold one character, so that typing moves focus
 * forward and the blanks read and write as one string. Blanks are added in order with addEditText
 * or addEditTextArray, and every one of them shares one text watcher and one focus listener. The
 * focus listener records which blank is current in iCurrentIndex, and the watcher uses that index
 * to decide which blank to fix up and where focus goes next. keyDeleteAction moves focus back one
 * blank for the caller's delete handling.
 */
package com.ralrevik.base;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 具有多个文本框连续输入功能的基类
 */
public class BaseInputViewControl {
    FragmentActivity mActivity;
    View mRootView;

    List<EditText> mInputBlanks;

    /**
     * This is the position in mInputBlanks of the blank that last gained focus. It is 0 until some
     * blank is focused.
     */
    int iCurrentIndex;

    OnInputCallback mCallback;

    TextWatcher mTextWatcher;

    View.OnFocusChangeListener mFocusChangeListener;

    public interface OnInputCallback{
        void OnFocused(EditText editText);
    }

    public BaseInputViewControl(FragmentActivity activity, View root){
        mActivity = activity;
        mRootView = root;
        mInputBlanks = new ArrayList<EditText>();

        // This watcher is shared by all blanks and does not know which one changed. It assumes the
        // changed blank is the focused one at iCurrentIndex.
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String text = charSequence.toString();
                EditText edit = mInputBlanks.get(iCurrentIndex);

                // With more than one character, the blank is reset to a single element taken from
                // text.split("") at the edit start. That setText runs this watcher again with one
                // character, which then moves focus on.
                if (text.length()>1){
                    String single = text.split("")[start];
                    edit.setText(single);
                }else if(!TextUtils.isEmpty(text) && text.length() == 1){

                    // On the last blank, focus is cleared instead of moved, so no blank stays
                    // current. An emptied blank does nothing here, because moving back is left to
                    // keyDeleteAction.
                    if (iCurrentIndex<mInputBlanks.size()-1){
                        mInputBlanks.get(iCurrentIndex+1).requestFocus();
                    }else{
                        edit.clearFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        mFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b && view instanceof EditText){
                    EditText editText = (EditText) view;
                    // indexOf returns the blank's place in the list order of addEditText calls.
                    iCurrentIndex = mInputBlanks.indexOf(editText);
                    if (mCallback != null){
                        mCallback.OnFocused(editText);
                    }
                }
            }
        };
    }

    public void setInputCallback(OnInputCallback callback){
        mCallback = callback;
    }

    /**
     * Ids that do not resolve under mRootView are skipped, so list positions follow only the
     * blanks that were found.
     */
    public void addEditText(int resId){
        EditText edit = mRootView.findViewById(resId);
        if (edit != null){
            edit.addTextChangedListener(mTextWatcher);
            edit.setOnFocusChangeListener(mFocusChangeListener);
            mInputBlanks.add(edit);
        }
    }

    public void addEditTextArray(int[] resIds){
        if (resIds == null){
            return;
        }
        for (int i = 0; i<resIds.length; i++){
            addEditText(resIds[i]);
        }
    }

    public void setEnable(boolean enable){

        if (mInputBlanks.isEmpty()){
            return;
        }

        for (EditText edit:mInputBlanks){
            edit.setEnabled(enable);
        }
    }

    /**
     * Only the first blank is checked, on the assumption that setEnable keeps all blanks in step.
     */
    public boolean isEnable(){
        if (mInputBlanks.isEmpty()){
            return false;
        }
        EditText edit = mInputBlanks.get(0);
        return edit.isEnabled();
    }

    /**
     * Puts one character into each blank, in order from the first, and skips empty pieces from the
     * split. The value must not hold more characters than there are blanks.
     */
    public void initailValues(String value){
        if (mInputBlanks.isEmpty()){
            return;
        }

        String[] array = value.split("");
        int index = 0;
        for (int i = 0; i<array.length; i++){
            String text = array[i];
            if (text.length()>0){
                EditText edit = mInputBlanks.get(index);
                edit.setText(text);

                index++;
            }
        }
    }

    public void clearInputs(){

        if (mInputBlanks.isEmpty()){
            return;
        }

        for (int i = 0; i<mInputBlanks.size(); i++){
            EditText edit = mInputBlanks.get(i);
            edit.setText("");
        }
    }

    /**
     * Hidden blanks add nothing. For example, blanks holding "A" and "B" with the second one
     * hidden give "A".
     */
    public String getInputs(){
        StringBuilder sb = new StringBuilder();
        if (!mInputBlanks.isEmpty()){

            for (int i = 0; i<mInputBlanks.size(); i++){
                EditText edit = mInputBlanks.get(i);
                if (edit.isShown()){
                    sb.append(edit.getText().toString());
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns null only when no blank has been added yet. Any other index is passed straight to
     * List.get.
     */
    public EditText getEditText(int index){

        if (mInputBlanks.isEmpty()){
            return null;
        }

        return mInputBlanks.get(index);
    }

    /**
     * Returns true after moving focus to the previous blank. It returns false on the first blank,
     * so the caller can handle the key itself.
     */
    public boolean keyDeleteAction(){

        if (iCurrentIndex > 0){
            mInputBlanks.get(iCurrentIndex-1).requestFocus();
            return true;
        }

        return false;
    }
}
