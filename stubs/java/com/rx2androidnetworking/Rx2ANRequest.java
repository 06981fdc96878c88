// 替身：Fast Android Networking 的 RxJava2 请求；订阅时同步执行（由调用方 subscribeOn 指定线程）
package com.rx2androidnetworking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

public class Rx2ANRequest extends ANRequest {

    private Rx2ANRequest(String method, String url) {
        super(method, url);
    }

    public Observable<JSONObject> getJSONObjectObservable() {
        return observe(false);
    }

    public Observable<Bitmap> getBitmapObservable() {
        return observe(true);
    }

    // 错误以 ANError 发出；请求被取消后什么也不发
    @SuppressWarnings("unchecked")
    private <T> Observable<T> observe(final boolean bitmap) {
        return Observable.create(emitter -> {
            try {
                byte[] bytes = execute();
                Object value = bitmap ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : parseJSON(bytes);
                if (value == null) throw new ANError(0, null, "parseError", null);
                if (!isCancelled()) {
                    emitter.onNext((T) value);
                    emitter.onComplete();
                }
            } catch (ANError e) {
                if (!isCancelled()) emitter.tryOnError(e);
            } finally {
                finish();
            }
        });
    }

    /**
     * Only headers can be set here; the library's GET builder also takes query and path
     * parameters, a tag and a priority.
     */
    public static class GetRequestBuilder {

        private final Rx2ANRequest mRequest;

        public GetRequestBuilder(String url) {
            mRequest = new Rx2ANRequest("GET", url);
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            mRequest.mHeaders.put(key, value);
            return this;
        }

        public Rx2ANRequest build() {
            return mRequest;
        }
    }

    public static class PostRequestBuilder extends ANRequest.PostRequestBuilder<Rx2ANRequest.PostRequestBuilder> {

        public PostRequestBuilder(String url) {
            super(new Rx2ANRequest("POST", url));
        }

        @Override
        public Rx2ANRequest build() {
            return (Rx2ANRequest) mRequest;
        }
    }

    /**
     * The library's multipart builder also takes single files through addMultipartFile; here only
     * parameter maps and file lists are accepted.
     */
    public static class MultiPartBuilder {

        private final Rx2ANRequest mRequest;

        public MultiPartBuilder(String url) {
            mRequest = new Rx2ANRequest("POST", url);
            mRequest.mMultipart = true;
        }

        public MultiPartBuilder addHeaders(String key, String value) {
            mRequest.mHeaders.put(key, value);
            return this;
        }

        public MultiPartBuilder addMultipartParameter(Map<String, String> params) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) mRequest.mBodyParams.put(e.getKey(), e.getValue());
            }
            return this;
        }

        // 每个文件作为该 key 下的一段
        public MultiPartBuilder addMultipartFileList(String key, List<File> files) {
            List<File> list = mRequest.mFiles.get(key);
            if (list == null) mRequest.mFiles.put(key, list = new ArrayList<>());
            list.addAll(files);
            return this;
        }

        public Rx2ANRequest build() {
            return mRequest;
        }
    }
}
