/*
 * Lets a user correct the plate number recorded for a parking order, optionally attach a camera
 * photo, and send the change to the patrol server. onCreate reads the order id and space number
 * from the arguments. onCreateView builds an eight-cell plate input prefilled from the plate
 * argument and wires the style switch, the no-plate switch, the camera, the scanner activity and
 * the confirm button. Camera and scanner results return through onActivityResult, which either
 * scales the photo into the image view, keeping its path in the view's tag, or fills the input
 * from the scan. modifyReq uploads the plate plus any tagged photo as multipart data, and on
 * success records the plate so the dialog or onBackPressed can return it to the host activity as
 * RESULT_OK.
 */
package com.ralrevik.patrol.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;
import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.R;
import com.ralrevik.base.BaseFragment;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.ralrevik.views.PlateInputViewControl;
import com.pcl.ocr.ui.LPRActivity;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ModifyPlateFragment extends BaseFragment {

    /**
     * Request code for the camera capture; the scanner uses the literal 1001, so the two codes
     * must stay distinct for onActivityResult to route each result.
     */
    private static final int REQ_ADD_IMG = 1;
    PlateInputViewControl mPlateNumbInput;//车牌输入view控制
    Button btn_keyboardToggle;
    ImageButton btn_Add;
    ImageButton btn_scanner;
    SwitchCompat newEnergySwitch;
    SwitchCompat nonPlateSwitch;
    Button btn_confirm;
    View plateLayout;
    PhotoView imageView;
    /**
     * Both are read once in onCreate from the arguments; the order id goes into every modify
     * request, while the space number appears only in the no-plate confirmation text.
     */
    String sOrderID, sParkSpaceNumber;
    RxPermissions mRxPermission;
    /**
     * imgTempPath is the camera's fixed output file and is overwritten on every capture, whereas
     * capturePath is a timestamp-named scaled copy made per capture and is the file that is shown
     * and uploaded.
     */
    String capturePath;
    String imgTempPath;
    /**
     * Set only after a successful response; onBackPressed uses both to return the new plate when
     * the user leaves with back instead of the dialog's confirm button.
     */
    String modifiedPlateNumber;
    boolean modifiedFinished;

    /**
     * The bundle must carry the order id, space number and plate number, because onCreate and
     * onCreateView read them with no fallback.
     */
    public static ModifyPlateFragment newInstance(Bundle bundle) {
        final ModifyPlateFragment modifyPlateFragment = new ModifyPlateFragment();
        modifyPlateFragment.setArguments(bundle);
        return modifyPlateFragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission helper is built once here and reused by every camera request in
        // openCameraAction.
        mRxPermission = new RxPermissions(this);
        sOrderID = getArguments().getString(Constants.K_ORDER_ID);
        sParkSpaceNumber = getArguments().getString(Constants.K_PARK_SPACE_NUMBER);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.modify_plate_layout, null);
        this.mPlateNumbInput = new PlateInputViewControl(getActivity(), rootView);
        // The eight cells are registered in display order, and the control reads and fills them
        // through getInputs and initailValues.
        mPlateNumbInput.addEditTextArray(new int[]{R.id.plate_input_0, R.id.plate_input_1,
                R.id.plate_input_2, R.id.plate_input_3, R.id.plate_input_4, R.id.plate_input_5,
                R.id.plate_input_6, R.id.plate_input_7});

        newEnergySwitch = rootView.findViewById(R.id.modify_plate_style_switch);
        newEnergySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only changes whether the input shows its last cell; text already entered is not
                // cleared, and while the switch is on checkValid requires eight characters.
                mPlateNumbInput.setLastCodeShow(b);

            }
        });

        nonPlateSwitch = rootView.findViewById(R.id.modify_plate_no_plate);
        nonPlateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // No-plate mode hides the whole plate form and closes the custom keyboard so it
                // cannot sit over the hidden cells; confirm then skips plate validation.
                plateLayout.setVisibility(b ? View.GONE : View.VISIBLE);
                if(b && mPlateNumbInput.isKeyboardShow()){
                    mPlateNumbInput.toggleKeyboard();
                }
            }
        });

        btn_keyboardToggle = rootView.findViewById(R.id.modify_show_hide_keyboard);
        btn_keyboardToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlateNumbInput.toggleKeyboard();
            }
        });
        btn_Add = rootView.findViewById(R.id.modify_plate_add_img_btn);
        btn_Add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed before handing off to the camera, so it is not still open
                // when the user returns.
                if (mPlateNumbInput.isKeyboardShow()) {
                    mPlateNumbInput.toggleKeyboard();
                }
                openCameraAction();
            }
        });
        imageView = rootView.findViewById(R.id.modify_plate_image);
        imageView.setOnLongClickListener(mChangePhotoLongAction);
        plateLayout = rootView.findViewById(R.id.modify_plate_layout);
        btn_confirm = rootView.findViewById(R.id.modify_confirm_btn);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String val = mPlateNumbInput.getInputs();
                // In no-plate mode the typed characters are ignored and the fixed no-plate literal
                // is sent after a confirmation naming the space; the response handler compares
                // against the same literal to choose its success message.
                if(nonPlateSwitch.isChecked()){
                    Tools.showStandarDialog(getContext(), "提示",
                            String.format("将%s泊位修改为无牌车?", sParkSpaceNumber), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    modifyReq("无牌");
                                }
                            });
                }else{
                    // Otherwise the typed plate must pass checkValid, and the keyboard is hidden
                    // before the request so it does not cover the progress dialog.
                    if (checkValid(val)) {
                        if (mPlateNumbInput.isKeyboardShow()) {
                            mPlateNumbInput.toggleKeyboard();
                        }
                        modifyReq(val);
                    } else {
                        Tools.showInfoDialog(getContext(), "车牌信息不合法");
                    }
                }
            }
        });
        btn_scanner = rootView.findViewById(R.id.modify_plate_scanner);
        btn_scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan result comes back under request code 1001 with the plate in the "card"
                // extra and is applied in onActivityResult.
                startActivityForResult(new Intent(getActivity(),
                        LPRActivity.class), 1001);
                if (mPlateNumbInput.isKeyboardShow()) {
                    mPlateNumbInput.toggleKeyboard();
                }
            }
        });
        // Prefill from the argument: an eight-character plate turns the style switch on, whose
        // listener also calls setLastCodeShow, and any value of seven or more characters fills the
        // cells, while shorter values leave the input blank.
        String sVal = getArguments().getString(Constants.K_PLATE_NUMBER);
        boolean bNew = sVal.length() > 7;
        mPlateNumbInput.setLastCodeShow(bNew);
        if (bNew) {
            newEnergySwitch.setChecked(true);
        }
        if (sVal.length() > 6) {
            mPlateNumbInput.initailValues(sVal);
        }
        return rootView;
    }
    /**
     * A long press on the shown photo takes a new one; returning false leaves the event unconsumed
     * for any other long-click handling.
     */
    private View.OnLongClickListener mChangePhotoLongAction = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            openCameraAction();
            return false;
        }
    };
    /**
     * Camera and storage permission are requested together, and the consumer gets true only when
     * all of them are granted; the camera app writes to the temp file through a FileProvider URI
     * under the app's authority, and the result returns with REQ_ADD_IMG.
     */
    private void openCameraAction() {
        this.mRxPermission.request(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Throwable {
                        if (aBoolean) {
                            // Built once and kept, so every capture overwrites the same file,
                            // which onActivityResult then scales from.
                            if (imgTempPath == null) {
                                File cacheDir = getContext().getExternalCacheDir();
                                imgTempPath = String.format("%s/temp.jpg", cacheDir.getPath());
                            }
                            File file = new File(imgTempPath);
                            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(getContext(),
                                            BuildConfig.FILES_AUTHORITY,
                                            file));
                            startActivityForResult(intent, REQ_ADD_IMG);
                        } else {
                            Tools.showShortToast(getContext(), "请先开启相机权限");
                        }
                    }
                });
    }
    /**
     * A seven-character value passes the length gates only while the style switch is off; with it
     * on, for example, a seven-character value returns false before the format check in
     * Tools.checkPlateValid is reached.
     */
    private boolean checkValid(String val) {
        if (val == null || val.length() < 7) {
            return false;
        }
        if (newEnergySwitch.isChecked() && val.length() < 8) {
            return false;
        }
        return Tools.checkPlateValid(val);
    }

    private void modifyReq(String val)
    {
        // Cleared first so that a request that does not succeed leaves back returning nothing
        // rather than an earlier result.
        modifiedFinished = false;
        final LovelyProgressDialog loadingDlg = new LovelyProgressDialog(getActivity());
        loadingDlg.setTopColorRes(R.color.colorPrimary)
                .setTitle("修改请求中...")
                .setIcon(R.drawable.ic_cast_connected_24)
                .setIconTintColor(Color.WHITE)
                .show();
        final Map<String, String> params = new HashMap<>();
        params.put("orderId", sOrderID);
        params.put("plate", val);
        List<File> files = new ArrayList<>();
        // The photo is attached only while the image view is visible and holds a path in its tag;
        // otherwise the list stays empty and only the form fields are sent.
        if(this.imageView.isShown() && this.imageView.getTag()!=null){
            files.add(new File((String) this.imageView.getTag()));
        }
        // The account token goes into the authorization header; when the server reports an expired
        // login, the response handler sends the user back to the login screen.
        String token = AppBase.getInstance().getAccount().getToken();
        Rx2ANRequest.MultiPartBuilder builder = Rx2AndroidNetworking.upload(Constants.BASE_URL_PATROL() + Constants.MODIFY_PLATE)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addMultipartParameter(params);
        builder.addMultipartFileList("file", files)
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // The cast to float avoids integer division truncating to zero; for
                        // example, 512 of 2048 bytes gives 0.25 × 100 = 25, shown as "25%".
                        loadingDlg.setTitle("修改请求中..." + String.format("%d%%",
                                (int)((float) bytesUploaded / totalBytes * 100)));
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.MODIFY_PLATE + response.toString());
                        if(loadingDlg != null)loadingDlg.dismiss();
                        String code = response.optString(Constants.REQ_CODE);
                        // Only the OK code counts as success, and the state is recorded before the
                        // dialog opens so that back also returns val.
                        if (code.equals(Constants.RESPONSE_OK)) {//成功了
                            modifiedFinished = true;
                            modifiedPlateNumber = val;
                            String sInfo = val.equals("无牌") ? "修改无车牌成功" : "车牌信息修正成功";
                            new LovelyStandardDialog(getActivity())
                                    .setTopColorRes(R.color.colorPrimary)
                                    .setTitle("修改结果")
                                    .setIcon(R.drawable.ic_info_outline_black_24dp)
                                    .setIconTintColor(Color.WHITE)
                                    .setMessage(sInfo)
                                    .setPositiveButton("确认", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Confirm hands the plate back to the host activity
                                            // and closes it, while the negative button only
                                            // dismisses the dialog so the user can edit and
                                            // resend.
                                            Intent intent = new Intent();
                                            intent.putExtra(Constants.K_PLATE_NUMBER, val);
                                            getActivity().setResult(Activity.RESULT_OK, intent);
                                            getActivity().finish();
                                        }
                                    })
                                    .setNegativeButton("重新修正", null)
                                    .show();
                        }
                        else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            // Any other code shows the server's own message text.
                            String msg = response.optString(Constants.REQ_MSG);
                            Tools.showInfoDialog(getActivity(), msg);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // Network and HTTP failures show only the numeric error code, and the
                        // progress dialog is closed so the user can retry.
                        Tools.showShortToast(getActivity(), String.format("Error Code = %d", anError.getErrorCode()));
                        if(loadingDlg != null)loadingDlg.dismiss();
                    }
                });
    }
    @Override
    @SuppressLint("CheckResult")
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK fall to the default branch and change nothing, so a cancelled
        // capture keeps any earlier photo.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode)
                {
                    case REQ_ADD_IMG:
                    { //异步处理
                        // Scaling reads and writes image files on a worker thread, and the view
                        // changes are posted back to the UI thread with runOnUiThread.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                            // The second-resolution timestamp gives each capture its own scaled
                            // file, separate from the reused temp file.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            File cacheDir = getContext().getExternalCacheDir();
                            capturePath = String.format("%s/%s.jpg", cacheDir.getPath(), timeStamp);
                            // The view is updated only when BitmapScale returns true; otherwise
                            // the previous photo and button state stay as they were.
                            if (Tools.BitmapScale(imgTempPath, capturePath)) {//大图写到截图文件中
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The photo replaces the add button, so later retakes go
                                        // through the long press on the image.
                                        imageView.setVisibility(View.VISIBLE);
                                        btn_Add.setVisibility(View.GONE);
                                        // The tag marks that a scaled photo exists, and modifyReq
                                        // attaches the path it holds, the photo shown.
                                        imageView.setTag(capturePath);
                                        // Memory and disk caching are turned off so the image is
                                        // always decoded from the file just written.
                                        Glide.with(getActivity())
                                                .load(capturePath)
                                                .skipMemoryCache(true)
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .placeholder(R.drawable.ic_hourglass_full_24)
                                                .error(R.drawable.ic_add_alert_36dp)
                                                .into(imageView);

                                    }
                                });
                            }
                            }
                        }.start();
                    }
                    break;
                    case 1001:
                    {
                        if(data != null)
                        {
                            // Unlike the argument prefill, the scan sets the style switch both
                            // ways, so a seven-character scan turns it off; the value is not
                            // validated here, and checkValid runs only on confirm.
                            String value = data.getStringExtra("card");
                            boolean bNew = value.length() > 7;
                            mPlateNumbInput.setLastCodeShow(bNew);
                            newEnergySwitch.setChecked(bNew);
                            mPlateNumbInput.initailValues(value);
                        }
                    }
                    break;
                }
                break;
            default:break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open custom keyboard and returns false at that point without
        // reaching the base handler.
        if (mPlateNumbInput.isKeyboardShow()) {
            mPlateNumbInput.toggleKeyboard();
            return false;
        } else {
            // After a success, back returns the modified plate as RESULT_OK, so the host sees the
            // change even without the dialog's confirm.
            if(modifiedFinished)
            {
                Intent intent = new Intent();
                intent.putExtra(Constants.K_PLATE_NUMBER, modifiedPlateNumber);
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
        }
        return super.onBackPressed();
    }
}
