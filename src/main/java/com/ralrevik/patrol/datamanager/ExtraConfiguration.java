/*
 * Holds two lookup tables for vehicle data, each a list of string maps: vehicle types fetched from
 * the patrol server and plate colours built locally, shared through a lazily created singleton.
 * The constructor fills the colours at once, while the type list stays empty until an
 * initialTypeArray request succeeds with non-empty data. release empties both lists and drops the
 * instance, so the next getInstance builds a fresh one with colours again. The getters hand out
 * the live lists, so holders see later refills and clearing.
 */
package com.ralrevik.patrol.datamanager;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExtraConfiguration {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ExtraConfiguration mInstance;
    private List<Map<String, Object>> carTypeArray = new ArrayList<>();
    private List<Map<String, Object>> carColorArray = new ArrayList<>();
    /**
     * Each colour's ID is its index plus one, so the first entry gets "1" and the fifth "5".
     */
    private static final String[] PLATE_COLORS = {"白色", "黄色", "绿色", "黑色", "蓝色"};

    public static ExtraConfiguration getInstance() {
        if(mInstance==null){
            synchronized(ExtraConfiguration.class){
                if(mInstance==null){
                    mInstance=new ExtraConfiguration ();
                }
            }
        }
        return mInstance;
    }

    ExtraConfiguration() {
        initialColorArray();
    }

    public List<Map<String, Object>> getCarTypeArray() {
        return carTypeArray;
    }

    public List<Map<String, Object>> getCarColorArray() {
        return carColorArray;
    }

    /**
     * The lists are cleared before the instance is dropped, so anyone still holding a list from
     * the getters sees it empty.
     */
    public void release() {
        carColorArray.clear();
        carTypeArray.clear();
        mInstance = null;
    }

    public void initialTypeArray() {
        // The token is read when the request starts; the call returns at once and the list fills
        // later on the callback.
        String token = AppBase.getInstance().getAccount().getToken();
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_ALL_CAR_TYPE)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.GET_ALL_CAR_TYPE + response.toString());
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            JSONArray array = response.optJSONArray(Constants.REQ_DATA);
                            // Replaces the list only when the server returns a non-empty array, so
                            // a failed or empty reply keeps earlier entries. Each map stores
                            // "typeName" and the JSON "id" under "ID", both as strings.
                            if (array != null && array.length() > 0) {
                                carTypeArray.clear();
                                for (int i = 0; i < array.length(); ++i) {
                                    JSONObject obj = array.optJSONObject(i);
                                    Map<String, Object> hash = new HashMap<>();
                                    hash.put("typeName", obj.optString("typeName"));
                                    hash.put("ID", obj.optString("id"));
                                    carTypeArray.add(hash);
                                }
                            }
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // Errors are only logged; the type list is left as it was.
                        Tools.print("xy", String.format("Error Code = %d",anError.getErrorCode()));
                    }
                });
    }

    public void initialColorArray() {
        // Clearing first means repeated calls rebuild exactly five entries instead of appending
        // duplicates.
        carColorArray.clear();
        for (int i = 0; i < PLATE_COLORS.length; ++i) {
            Map<String, Object> hash = new HashMap<>();
            hash.put("colorName", PLATE_COLORS[i]);
            hash.put("ID", String.valueOf(i+1));
            carColorArray.add(hash);
        }
    }
}
