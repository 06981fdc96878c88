/*
 * Shows the photos of one order in a pull-to-refresh list, fetched from the patrol server.
 * onCreate reads the order id and photo type from the arguments. onResume starts a refresh only
 * while the list is empty, and onRefreshData then runs requestPhotos. requestPhotos posts the
 * order id and type, rebuilds dataList() in reverse response order, and notifies the adapter.
 * setupViewHolder then loads each item's URL with Glide into a zoomable PhotoView.
 */
package com.ralrevik.patrol.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.github.chrisbanes.photoview.PhotoView;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.tbruyelle.rxpermissions3.RxPermissions;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoListFragment extends BaseDataFragment {

   RxPermissions mRxPermission;
   String carPlate;
   String parkSpaceName;
   String sOrderID;
   /**
    * Defaults to PHOTO_ENTER but is overwritten in onCreate. It is sent as the "type" body
    * parameter, as "1" or "2", and picks which branch parses the response.
    */
   int photoType = PHOTO_ENTER;

   public static final int PHOTO_ENTER = 1;
   public static final int PHOTO_EVIDENCE = 2;

   /**
    * onCreate reads getArguments() with no null check, so the bundle passed here must not be null.
    */
   public static  PhotoListFragment newInstance(Bundle arg_bundle){
      PhotoListFragment instance = new PhotoListFragment();
      instance.setArguments(arg_bundle);

      return instance;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A missing K_PHOTO_TYPE falls back to PHOTO_ENTER. Missing string keys leave the fields
      // null.
      photoType = getArguments().getInt(Constants.K_PHOTO_TYPE, PHOTO_ENTER);
      sOrderID = getArguments().getString(Constants.K_ORDER_ID);
      carPlate =  getArguments().getString(Constants.K_PLATE_NUMBER);
      parkSpaceName = getArguments().getString(Constants.K_PARK_SPACE_NUMBER);
      mRxPermission = new RxPermissions(getActivity());
   }

   @Override
   public void onResume() {
      super.onResume();

      openAnimation();
      // The first resume with an empty list starts a refresh. Later resumes keep the photos
      // already shown instead of fetching again.
      if (dataList().isEmpty()){
         getSwipeRefreshLayout().autoRefresh();
      }
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public void onRefreshData() {
      requestPhotos();
   }

   @Override
   public void onLoadMoreData() {

   }

   @Override
   public RecyclerView.LayoutManager getLayoutManager() {
      return new LinearLayoutManager(getContext());
   }

   @Override
   public View getViewLayout(LayoutInflater inflater) {
      return inflater.inflate(R.layout.photo_list_layout, null);
   }

   @Override
   public void setupViews(View viewRoot){
      setOnItemClick(new BaseQuickAdapter.OnItemClickListener() {
         @Override
         public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
         }
      });
   }

   @Override
   public void setupViewHolder(BaseViewHolder holder, final MultiItemEntity itemEntity){
      // The cast holds because requestPhotos adds nothing but PhotoItemObject instances to
      // dataList().
      PhotoItemObject photoItem = (PhotoItemObject)itemEntity;

      PhotoView photoImageView = holder.getView(R.id.photo_imageview);
      // skipMemoryCache(true) keeps Glide from reusing an in-memory bitmap, so a rebind loads the
      // URL again. The placeholder shows while loading and the alert icon shows on failure.
      Glide.with(PhotoListFragment.this)
              .load(Uri.parse(photoItem.imgUrl))
              .skipMemoryCache(true)
              .placeholder(R.drawable.ic_hourglass_full_24)
              .error(R.drawable.ic_add_alert_36dp)
              .into(photoImageView);
   }

   @Override
   public void bindCellViewLayout(BaseDataFragment.BaseTemplateAdapter adapter){
      // View type 0 matches the value that every PhotoItemObject returns from getItemType, so
      // every row uses evidence_item.
      adapter.adapterAddItemType(0, R.layout.evidence_item);
   }

   protected  void requestPhotos(){
      String sToken = AppBase.getInstance().getAccount().getToken();
      Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_ENTER_ENVIDENCE_IMAGES)
              .addHeaders(Constants.PARAM_AUTHOR_KEY, sToken)
              .addBodyParameter("orderId", sOrderID)
              .addBodyParameter("type", String.valueOf(photoType))
              .build()
              .getAsJSONObject(new JSONObjectRequestListener() {
                 @Override
                 public void onResponse(JSONObject response) {
                    // The spinner is stopped before the response code is checked, so it stops on
                    // success, expiry and server errors alike.
                    getSwipeRefreshLayout().finishRefresh();
                    Tools.print("xy", Constants.GET_ENTER_ENVIDENCE_IMAGES + response.toString());

                    String code = response.optString(Constants.REQ_CODE);
                    if (code.equals(Constants.RESPONSE_OK)){
                       // The list is cleared only on RESPONSE_OK, so a failed refresh leaves the
                       // previous photos on screen.
                       dataList().clear();
                       // Newest images come last in the response, so add them in reverse order
                       if (photoType == PHOTO_ENTER){
                          JSONArray valuesArray = response.optJSONArray(Constants.REQ_DATA);
                          if (valuesArray != null && valuesArray.length() > 0){
                             for (int j = valuesArray.length() - 1; j >= 0; j--){
                                String imgUrl = valuesArray.optString(j);
                                // Only the PHOTO_ENTER branch drops empty strings. For data
                                // ["a","","b"], this branch yields b, a, while the evidence branch
                                // below yields b, "", a.
                                if (imgUrl.length() > 0){

                                   dataList().add(new PhotoItemObject(imgUrl));
                                }

                             }
                          }
                       }else{
                          JSONArray valuesArray = response.optJSONArray(Constants.REQ_DATA);
                          if (valuesArray != null) {
                             if (valuesArray.length() > 0) {
                                for (int j = valuesArray.length() - 1; j >= 0; j--){
                                   String imgUrl = valuesArray.optString(j);
                                   dataList().add(new PhotoItemObject(imgUrl));
                                }
                             }
                          }
                       }
                       // The adapter is notified once after the whole batch is added, not once for
                       // each item.
                       notifyDatasetChanged();
                    }else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)){
                       // Session expired
                       AppBase.getInstance().backToLogin(getActivity());
                    }else{
                       // Any other code shows the server's message in a dialog and leaves the list
                       // unchanged.
                       String msg = response.optString(Constants.REQ_MSG);
                       Tools.showInfoDialog(getContext(), msg);
                    }
                 }

                 @Override
                 public void onError(ANError anError) {
                    getSwipeRefreshLayout().finishRefresh();
                    // The spinner is finished before this early return, so it stops even when the
                    // fragment is no longer added.
                    if (!isAdded()) return; // 已离开界面
                    // A dialog appears only when the device has no network connection. Other
                    // request errors just end the refresh without a message.
                    boolean isConnectNetwork = Tools.isNetworkConnected(getContext());
                    if (!isConnectNetwork){
                       Tools.showInfoDialog(getContext(), getString(R.string.network_disconnect));
                    }
                 }
              });

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Wraps one image URL as a list entry. getItemType always returns 0, so all photos share a
    * single row layout.
    */
   private class PhotoItemObject implements MultiItemEntity {
      String imgUrl;

      public PhotoItemObject(String _imgUrl){
         imgUrl = _imgUrl;
      }
      @Override
      public int getItemType() {
         return 0;
      }
   }


   @Override
   public void handleCustomMessage(Message msg) {

   }


}
