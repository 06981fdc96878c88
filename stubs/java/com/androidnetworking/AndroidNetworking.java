// 替身：Fast Android Networking 的入口；不需要 initialize()，请求交给 OkHttp 完成
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    @SuppressWarnings("rawtypes")
    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
