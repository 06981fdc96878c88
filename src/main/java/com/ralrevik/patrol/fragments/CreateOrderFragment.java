/*
 * Collects a parking space number, a plate (or a no-plate flag), a date and time, a vehicle type
 * and color, and one or two photos, then uploads them as one multipart request that either creates
 * an order or, when the arguments mark the space as covered, continues billing it. onCreate reads
 * the arguments, and onCreateView wires the widgets and locks fields in covered mode. Photo
 * capture runs from changePhotoAction through the camera to onActivityResult, which scales the
 * image into a timestamped file and stores that path in the target view's tag. The create button
 * then goes through onCreateOrderAction and getOrderError to createOrderReq, which reads those
 * tags and the spinner positions.
 */
package com.ralrevik.patrol.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatSpinner;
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
import com.ralrevik.patrol.datamanager.ExtraConfiguration;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.ralrevik.views.PlateInputViewControl;
import com.pcl.ocr.ui.LPRActivity;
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

public class CreateOrderFragment extends BaseFragment {

    /**
     * Request codes for the two photo slots; onActivityResult uses them to pick the view that
     * receives the scaled image, and they must stay distinct from the scanner's code 1001.
     */
    public final static int REQ_ADD_IMAGE_1 = 0x00;
    public final static int REQ_ADD_IMAGE_2 = 0x01;

    PhotoView imageView1;
    PhotoView imageView2;
    ImageButton btn_addImage;
    ImageButton btn_scanner;
    EditText mParkSpaceNumbInput;
    Button timeChooseBtn;
    Button dayChooseBtn;
    Button createBtn;
    Button showHideKeyboard;
    View plateLayout;
    SwitchCompat mGreenPlateSwitch;
    SwitchCompat mNonePlate;
    LinearLayout mCarExtraLayout;
    PlateInputViewControl mPlateNumbInput;

    AppCompatSpinner mTypeSpinner;
    AppCompatSpinner mColorSpinner;
    SimpleAdapter mTypeAdapter;
    SimpleAdapter mColorAdapter;

    String sParkSpaceNumber;
    boolean isCovered;
    String sPlateNumber;
    RxPermissions mRxPermission;

    /**
     * Camera output path in the external cache, built once on first capture and reused, so each
     * capture overwrites the previous raw image before it is scaled into a new file.
     */
    String imgTempPath;
    /**
     * Path of the most recent scaled photo; it is written on the background thread in
     * onActivityResult and read in the UI runnable posted from it.
     */
    String capturePath;

    /**
     * onCreate reads the arguments without a null check, so callers must pass a bundle; missing
     * keys give null strings and false.
     */
    public static CreateOrderFragment newInstance(Bundle bundle){
        CreateOrderFragment fragment = new CreateOrderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // A space number passed here pre-fills the input, and in covered mode a non-empty one also
        // locks it; it is compared against the submitted space when the order succeeds.
        sParkSpaceNumber = bundle.getString(Constants.K_PARK_SPACE_NUMBER);
        isCovered = bundle.getBoolean(Constants.K_IS_COVERED);
        sPlateNumber = bundle.getString(Constants.K_PLATE_NUMBER);
        // Kept for changePhotoAction, which asks for camera and storage permission before every
        // capture.
        mRxPermission = new RxPermissions(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.create_order_layout, null);

        plateLayout = mRootView.findViewById(R.id.create_order_plate_layout);
        // The plate is entered across eight boxes; the eighth is shown only for green plates
        // through setLastCodeShow, so a plate is 7 or 8 characters.
        mPlateNumbInput = new PlateInputViewControl(getActivity(),mRootView);
        int[] ids = new int[]{
                R.id.plate_input_0,
                R.id.plate_input_1,
                R.id.plate_input_2,
                R.id.plate_input_3,
                R.id.plate_input_4,
                R.id.plate_input_5,
                R.id.plate_input_6,
                R.id.plate_input_7
        };
        mPlateNumbInput.addEditTextArray(ids);

        mParkSpaceNumbInput = mRootView.findViewById(R.id.park_space_number_input);
        mParkSpaceNumbInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the soft keyboard, and returning false lets the default Done handling
                // run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });
        mParkSpaceNumbInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus also hides the keyboard, so moving to the plate boxes does not
                // leave the system keyboard over the custom one.
                if (!hasFocus){
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });
        if (sParkSpaceNumber!=null && sParkSpaceNumber.length()>0)
            mParkSpaceNumbInput.setText(sParkSpaceNumber);

        showHideKeyboard = mRootView.findViewById(R.id.create_order_show_hide_keyboard);
        showHideKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plate boxes use their own keyboard, which this button shows or hides.
                mPlateNumbInput.toggleKeyboard();
            }
        });

        mGreenPlateSwitch = mRootView.findViewById(R.id.create_order_plate_style_switch);
        mGreenPlateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPlateNumbInput.setLastCodeShow(isChecked);
            }
        });

        mNonePlate = mRootView.findViewById(R.id.create_order_none_plate);
        mNonePlate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no plate, the plate boxes are hidden and their keyboard closed;
                // onCreateOrderAction then submits the fixed text "无牌" in place of the boxes'
                // input.
                plateLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                if (isChecked && mPlateNumbInput.isKeyboardShow()){
                    mPlateNumbInput.toggleKeyboard();
                }
            }
        });

        timeChooseBtn = mRootView.findViewById(R.id.create_order_choose_time);
        timeChooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text is always HH:mm:ss, first from the initial text set below and
                // later from the picker. For example, "09:05:30" parses to 9, 5 and 30, and
                // picking 14:20 writes "14:20:30", because the picker edits only hours and minutes
                // and the seconds are kept.
                String sTime = timeChooseBtn.getText().toString();
                int _hour = Integer.valueOf(sTime.substring(0,2));
                int _min = Integer.valueOf(sTime.substring(3,5));
                int _sec = Integer.valueOf(sTime.substring(6,8));
                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int min) {
                        timeChooseBtn.setText(String.format("%02d:%02d:%02d",hour,min,_sec));
                    }
                }, _hour, _min, true).show();
            }
        });

        dayChooseBtn = mRootView.findViewById(R.id.create_order_choose_day);
        dayChooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is yyyy-MM-dd, so characters 0–4, 5–7 and 8–10 hold the year, month and
                // day; parsing breaks if the text is set in any other format.
                String sDay = dayChooseBtn.getText().toString();
                int _year = Integer.valueOf(sDay.substring(0,4));
                int _month = Integer.valueOf(sDay.substring(5,7));
                int _day = Integer.valueOf(sDay.substring(8,10));
                // the picker expects a zero-based month
                DatePickerDialog dialog = new DatePickerDialog(getContext(),new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                            dayChooseBtn.setText( String.format("%d-%02d-%02d",year,monthOfYear+1,dayOfMonth));
                        }
                    },_year,_month - 1,_day );
                // Caps the picker at the present moment, so an order time can't be set on a future
                // day.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
            }
        });

        // Both buttons start from the same current timestamp: the first 10 characters give the
        // date, and characters 11 to 19 give the time that the click handlers parse.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String timeStamp = formatter.format(curDate);

        dayChooseBtn.setText(timeStamp.substring(0,10));
        timeChooseBtn.setText(timeStamp.substring(11,19));

        btn_addImage = mRootView.findViewById(R.id.create_order_add_enter_img_btn);
        btn_addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills slot one while imageView1 is not on screen and slot two after that.
                // onActivityResult makes a view visible once its photo loads and hides this button
                // after the second photo, so at most two photos are taken this way.
                if (!imageView1.isShown()){
                    changePhotoAction(imageView1);
                }else{
                    changePhotoAction(imageView2);
                }
            }
        });

        imageView1 = mRootView.findViewById(R.id.create_order_enter_image_1);
        // A tap starts a capture only while the view holds no photo; once it does, a long press
        // retakes it (see the two listeners below).
        imageView1.setOnClickListener(mImageOnClick);
        imageView1.setOnLongClickListener(onLongClickListener);

        imageView2 = mRootView.findViewById(R.id.create_order_enter_image_2);
        imageView2.setOnClickListener(mImageOnClick);
        imageView2.setOnLongClickListener(onLongClickListener);

        createBtn = mRootView.findViewById(R.id.create_order_create_btn);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateOrderAction();
            }
        });

        if (isCovered) {
            // Covered mode continues an existing order. The space stays editable only if no number
            // was passed in, and a passed plate is filled in and locked together with its switches
            // and keyboard button. The date and time stay at the current moment, and the labels
            // change to continuing billing.
            boolean _enable = (sParkSpaceNumber==null || sParkSpaceNumber.length()==0);
            mParkSpaceNumbInput.setEnabled(_enable);

            if (sPlateNumber!=null && sPlateNumber.length()>0) {

                // An 8-character plate checks the green switch before the boxes are filled; the
                // switch listener above fires on setChecked and shows the eighth box, so the last
                // character has somewhere to go.
                if (sPlateNumber.length()==8)
                    mGreenPlateSwitch.setChecked(true);

                mPlateNumbInput.initailValues(sPlateNumber);
                mPlateNumbInput.setEnable(false);
                // The boxes are disabled, so a keyboard that is still open would only cover the
                // form.
                if (mPlateNumbInput.isKeyboardShow()) mPlateNumbInput.toggleKeyboard();

                mGreenPlateSwitch.setEnabled(false);
                mNonePlate.setEnabled(false);
                showHideKeyboard.setEnabled(false);
            }

            TextView timeLabel = mRootView.findViewById(R.id.create_order_time_label);
            timeLabel.setText("继续计费上报时间");

            timeChooseBtn.setEnabled(false);
            dayChooseBtn.setEnabled(false);
            createBtn.setText("继续计费");
        }

        btn_scanner = mRootView.findViewById(R.id.create_order_plate_scanner);
        btn_scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recognizer's result comes back in onActivityResult under code 1001 as the
                // "card" extra, and the plate keyboard is closed while it runs.
                Intent _intent = new Intent(getActivity(), LPRActivity.class);
                startActivityForResult(_intent,1001);
                if (mPlateNumbInput.isKeyboardShow()){
                    mPlateNumbInput.toggleKeyboard();
                }
            }
        });

        mCarExtraLayout = mRootView.findViewById(R.id.create_order_car_extra_layout);

        mTypeSpinner = mRootView.findViewById(R.id.create_order_type_spinner);
        // Each spinner shows one field of a list of maps from ExtraConfiguration. createOrderReq
        // reads the selected position back from the same list and sends that entry's "ID", so the
        // adapter and the request must use the same list.
        mTypeAdapter = new SimpleAdapter(getContext(),
                ExtraConfiguration.getInstance().getCarTypeArray(),
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"typeName"},
                new int[]{android.R.id.text1});
        mTypeSpinner.setAdapter(mTypeAdapter);

        mColorSpinner = mRootView.findViewById(R.id.create_order_color_spinner);
        mColorAdapter = new SimpleAdapter(getContext(),
                ExtraConfiguration.getInstance().getCarColorArray(),
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"colorName"},
                new int[]{android.R.id.text1});
        mColorSpinner.setAdapter(mColorAdapter);
        // Preselects the fifth color entry, so the color list is expected to hold at least five
        // items.
        mColorSpinner.setSelection(4);

        return mRootView;
    }

    /**
     * A long press on a view that already holds a photo path retakes that photo into the same
     * slot; it returns false, so the press is not reported as consumed.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getTag() != null)
                changePhotoAction((PhotoView)v);
            return false;
        }
    };

    /**
     * A tap only captures into an empty slot, so tapping a shown photo does not replace it by
     * accident.
     */
    private View.OnClickListener mImageOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getTag() == null)
                changePhotoAction((PhotoView)v);
        }
    };

    /**
     * First saves the current space input into sParkSpaceNumber, the value the success dialog
     * later compares against. It then requests camera and storage permission; the single Boolean
     * is true only if both are granted, and on refusal nothing happens. The request code follows
     * the target view's id, and the camera writes to imgTempPath through a FileProvider URI under
     * the app's authority.
     */
    protected void changePhotoAction(PhotoView target){
        sParkSpaceNumber = mParkSpaceNumbInput.getText().toString();
        mRxPermission.request(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isGranted) throws Throwable {
                        if (isGranted){
                            int _req = REQ_ADD_IMAGE_1;
                            switch (target.getId()){
                                case R.id.create_order_enter_image_2:
                                    _req = REQ_ADD_IMAGE_2;
                                    break;
                                default:
                                    break;
                            }

                            if (imgTempPath==null)
                                imgTempPath = String.format("%s/temp.jpg", getContext().getExternalCacheDir().getPath());
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Uri _uri = FileProvider.getUriForFile(getContext(), BuildConfig.FILES_AUTHORITY, new File(imgTempPath));
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,_uri);
                            startActivityForResult(takePictureIntent, _req);
                        }
                    }
                });
    }

    /**
     * Gathers the form and validates it through getOrderError, which shows the first problem and
     * stops. The time is the day and time button texts joined with a space, "yyyy-MM-dd HH:mm:ss",
     * and the photo paths come from the view tags, where a null entry means an empty slot.
     */
    private void onCreateOrderAction(){

        String _parkSpaceNumber = mParkSpaceNumbInput.getText().toString();
        String _plateNumber = mPlateNumbInput.getInputs();
        if (mNonePlate.isChecked())
            _plateNumber = "无牌";
        String _error = getOrderError(_parkSpaceNumber, _plateNumber);
        if (_error != null){
            Tools.showInfoDialog(getContext(), _error);
            return;
        }

        String _time = dayChooseBtn.getText().toString()+ " "+ timeChooseBtn.getText().toString();

        String[] _img = new String[2];
        if (imageView1.getTag()!=null){
            _img[0] = (String)imageView1.getTag();
        }
        if (imageView2.getTag()!=null){
            _img[1] = (String)imageView2.getTag();
        }

        if ((imageView1.getTag()==null)&&(imageView2.getTag()==null)){
            Tools.showInfoDialog(getContext(), "请添加停车照片");
            return;
        }

        createOrderReq(_plateNumber,_parkSpaceNumber,_time, _img);
    }

    /**
     * Returns the first message that applies, or null when the form passes, checking the space,
     * then the plate, then the first photo. The plate is skipped when no-plate is checked;
     * otherwise it needs more than 6 characters, at least 8 with the green switch, and must pass
     * Tools.checkPlateValid. For example, a 7-character plate with the green switch on returns the
     * new-energy plate message.
     */
    private String getOrderError(String parkSpaceNumb, String plateNumb){

        if (!(parkSpaceNumb!=null&&parkSpaceNumb.length()>0)){
            return "泊位号不合法!";
        }

        if (!mNonePlate.isChecked()) {
            if (!(plateNumb != null && plateNumb.length() > 6)) {
                return "请输入完整车牌号!";
            }
            if (mGreenPlateSwitch.isChecked()) {
                if (plateNumb.length() < 8) {
                    return "请输入新能源车牌号!";
                }
            }

            if (!Tools.checkPlateValid(plateNumb)){
                return "车牌号不合法";
            }
        }

        if (imageView1.getTag()==null){
            return "请添加停车照片";
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or scanner returns early, so any earlier photo and its tag stay as
        // they were.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == 1001){
            if (requestCode == 1001 && data != null) {
                // The recognized plate text arrives in the "card" extra.
                String card = data.getStringExtra("card");
                // An 8-character result is treated as a green plate. This sets the eighth box
                // and the switch, the same 8-versus-7 rule used by getOrderError.
                boolean bNew = card.length() > 7;
                mPlateNumbInput.setLastCodeShow(bNew);
                mGreenPlateSwitch.setChecked(bNew);
                mPlateNumbInput.initailValues(card);
            }
        }else {
            // Any other request code is a photo. Scaling runs on a worker thread from the fixed
            // temp file into a new timestamped file. Only if Tools.BitmapScale reports success
            // does the UI thread show the view, store the path in its tag and load it.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    Date curDate = new Date();
                    String timeStamp = formatter.format(curDate);
                    capturePath = String.format("%s/%s.jpg", getContext().getExternalCacheDir().getPath(), timeStamp);

                    if (Tools.BitmapScale(imgTempPath, capturePath)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The tag is what onCreateOrderAction, getOrderError and the click
                                // listeners read to know a slot holds a photo. Glide loads
                                // straight from the file, skipping both its memory and disk
                                // caches.
                                if (requestCode == REQ_ADD_IMAGE_1) {
                                    imageView1.setVisibility(View.VISIBLE);
                                    imageView1.setTag(capturePath);
                                    Glide.with(getActivity())
                                            .load(capturePath)
                                            .skipMemoryCache(true)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .placeholder(R.drawable.ic_hourglass_full_24)
                                            .error(R.drawable.ic_add_alert_36dp)
                                            .into(imageView1);
                                } else if (requestCode == REQ_ADD_IMAGE_2) {
                                    imageView2.setVisibility(View.VISIBLE);
                                    imageView2.setTag(capturePath);
                                    Glide.with(getActivity())
                                            .load(capturePath)
                                            .skipMemoryCache(true)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .placeholder(R.drawable.ic_hourglass_full_24)
                                            .error(R.drawable.ic_add_alert_36dp)
                                            .into(imageView2);
                                    // The second slot is now filled, so the add button is hidden;
                                    // further changes go through a long press on a photo.
                                    btn_addImage.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Shows a progress dialog whose title later carries the upload percentage. It builds the form
     * fields, attaches one or two photo files under the multipart name "file", and sends them with
     * the account token in the header. The response code then decides between a success dialog, a
     * return to login, or the server's message.
     */
    private void createOrderReq(String plateNumb, String parkSpaceNumb, String time, String[] images) {


        // A placeholder title; the progress listener replaces it with a formatted percentage as
        // soon as bytes are sent.
        String title = "订单创建中...%0";
        if (isCovered)
            title = "订单续费中...%0";
        final LovelyProgressDialog loadingDlg = new LovelyProgressDialog(getActivity())
                .setTopColorRes(R.color.colorPrimary)
                .setTitle(title)
                .setIcon(R.drawable.ic_cast_connected_24)
                .setIconTintColor(Color.WHITE);
        loadingDlg.show();

        Map<String, String> _params = new HashMap<String, String>();
        _params.put("plate", plateNumb);   /* 车牌号 */
        _params.put("space", parkSpaceNumb);   /* 泊位号 */
        _params.put("time", time);
        _params.put("pre", "");
        _params.put("orderId", "");
        _params.put("deviceStatus", "0");
        // The color is read by spinner position from the same list the adapter shows, and that
        // entry's "ID" is sent.
        Map map = ExtraConfiguration.getInstance().getCarColorArray()
                .get(mColorSpinner.getSelectedItemPosition());
        _params.put("carColor", (String) map.get("ID"));
        // 车型同样按位置从 mTypeAdapter 所用的数组里取；车型没取到时不传
        if (mTypeSpinner.getSelectedItemPosition() >= 0) {
            map = ExtraConfiguration.getInstance().getCarTypeArray()
                    .get(mTypeSpinner.getSelectedItemPosition());
            _params.put("carType", (String) map.get("ID"));
        }

        List<File> _files = new ArrayList<>();
        if (images[0] != null)
            _files.add(new File(images[0]));
        if (images[1] != null)
            _files.add(new File(images[1]));
        final String sessionToken = AppBase.getInstance().getAccount().getToken();
        Rx2AndroidNetworking.upload(Constants.BASE_URL_PATROL()+Constants.CREATE_OR_END_ORDER)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, sessionToken)
                .addMultipartParameter(_params)
                .addMultipartFileList("file", _files)
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // The fraction sent so far is scaled to a whole percent; for example, 512
                        // of 2048 bytes gives 0.25, and the title reads "...25%".
                        float progress = (float)bytesUploaded / totalBytes;
                        String title = "订单创建中...%d%%";
                        if (isCovered)
                            title = "订单续费中...%d%%";
                        loadingDlg.setTitle(String.format(title, (int)(progress*100)));
                    }})
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.CREATE_OR_END_ORDER+response.toString());
                        if (loadingDlg != null) loadingDlg.dismiss();
                        String _code = response.optString(Constants.REQ_CODE);
                        // Only the success code leads to the result dialog; an expired login
                        // returns to the login screen, and any other code shows the server's own
                        // message.
                        if (_code.equals(Constants.RESPONSE_OK)) {
                            String title = "创建结果";
                            String message = "订单创建成功!";
                            if (isCovered){
                                title = "提示";
                                message = "订单续费成功!";
                            }
                            LovelyStandardDialog dialog  = new LovelyStandardDialog(getActivity())
                                    .setTopColorRes(R.color.colorPrimary)
                                    .setTitle(title)
                                    .setIcon(R.drawable.ic_info_outline_black_24dp)
                                    .setIconTintColor(Color.WHITE)
                                    .setMessage(message)
                                    .setCancelable(false).setPositiveButton("返回", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // RESULT_OK is set only when the submitted space
                                            // equals sParkSpaceNumber, the passed-in value or the
                                            // text saved at the last photo capture; otherwise the
                                            // activity finishes without setting a result here.
                                            if (parkSpaceNumb.equals(sParkSpaceNumber)){
                                                getActivity().setResult(Activity.RESULT_OK, null);
                                            }
                                            getActivity().finish();
                                        }
                                    });
                            dialog.show();
                        }else if (_code.equals(Constants.RESPONSE_LOGIN_EXPIRE)){
                            AppBase.getInstance().backToLogin(getActivity());
                        }else{
                            String _msg = response.optString(Constants.REQ_MSG);
                            Tools.showInfoDialog(getActivity(), _msg);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // The progress dialog is dismissed on failure as well, so it never stays
                        // over the error message.
                        Tools.print("xy", Constants.CREATE_OR_END_ORDER + anError.getErrorDetail());
                        if (loadingDlg != null) loadingDlg.dismiss();
                        // Offline gets the network message, any other failure its error code.
                        if (!Tools.isNetworkConnected(getContext())){
                            Tools.showInfoDialog(getContext(), getString(R.string.network_disconnect));
                        }else{
                            Tools.showInfoDialog(getContext(), String.format("Error Code = %d", anError.getErrorCode()));
                        }
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open plate keyboard and goes no further.
        if (mPlateNumbInput.isKeyboardShow()) {
            mPlateNumbInput.toggleKeyboard();
            return false;
        }

        // Otherwise it asks for confirmation; confirming sets RESULT_CANCELED and finishes the
        // activity, and cancelling keeps the form as it is.
        LovelyStandardDialog dialog = new LovelyStandardDialog(getContext())
                .setTopColorRes(R.color.colorPrimary)
                .setIconTintColor(Color.WHITE)
                .setIcon(R.drawable.ic_info_outline_black_24dp)
                .setMessage("确定要退出创建订单么?");
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setResult(Activity.RESULT_CANCELED, null);
                getActivity().finish();
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();

        return false;
    }
}
