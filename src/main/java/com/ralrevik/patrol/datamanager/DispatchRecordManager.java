/*
 * Holds the count of unhandled dispatch records and fills it in two ways. fetchRecords() asks the
 * server itself. DispatchRecordFragment passes in the value from the data its list receives
 * through setUnhandleCount(). Both read the same "unhandled" key from the response data.
 */
package com.ralrevik.patrol.datamanager;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import org.json.JSONObject;

/**
 * 派遣记录中未处理的条数显示为“我的”页派遣记录行的红点
 */
public class DispatchRecordManager {
    private static DispatchRecordManager mInstance;
    /**
     * Starts at 0 and stays there until a successful response sets it; after release() the next
     * instance starts from 0 again.
     */
    private int iUnhandleCount;

    public static synchronized DispatchRecordManager getInstance() {
        if (mInstance == null) {
            mInstance = new DispatchRecordManager();
        }
        return mInstance;
    }

    /**
     * 保存服务器给出的未处理条数
     */
    public void setUnhandleCount(int unhandleCount) {
        iUnhandleCount = unhandleCount;
    }

    /**
     * 后台取第一页派遣记录（用于红点），取到后执行 onDone；失败只记日志
     */
    public void fetchRecords(final Runnable onDone) {
        // Sends only the auth token, with no paging fields. The result arrives later through the
        // listener, so onDone runs after this method has returned, not during it.
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_DISPATCH_RECORD)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, AppBase.getInstance().getAccount().getToken())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any code other than OK, login expiry included, is only logged and onDone
                        // is not run, so the count keeps its previous value.
                        if (response.optString(Constants.REQ_CODE).equals(Constants.RESPONSE_OK)) {
                            JSONObject data = response.optJSONObject(Constants.REQ_DATA);
                            setUnhandleCount(data.optInt("unhandled"));
                            onDone.run();
                        } else {
                            Tools.print("xy", Constants.GET_DISPATCH_RECORD + response.toString());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // On a network failure nothing is updated and onDone is skipped.
                        Tools.print("xy", String.format("Error Code = %d", error.getErrorCode()));
                    }
                });
    }

    public int getUnhandleCount() {
        return iUnhandleCount;
    }

    public void release() {
        mInstance = null;
    }
}
