// 替身：Fast Android Networking 的请求（表单、multipart、上传进度、异步 JSON 回调），交给 OkHttp 完成
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ANRequest {

    // 全局共用一个客户端，不需要 initialize()
    private static final OkHttpClient sClient = new OkHttpClient();

    protected final String mMethod;
    protected final String mUrl;
    protected final Map<String, String> mHeaders = new LinkedHashMap<>();
    protected final Map<String, String> mQueryParams = new LinkedHashMap<>();
    protected final Map<String, String> mBodyParams = new LinkedHashMap<>();
    protected final Map<String, List<File>> mFiles = new LinkedHashMap<>();
    protected boolean mMultipart;
    private UploadProgressListener mUploadListener;
    private volatile Call mCall;
    private volatile boolean mRunning;
    private volatile boolean mCancelled;

    protected ANRequest(String method, String url) {
        mMethod = method;
        mUrl = url;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        mUploadListener = listener;
        return this;
    }

    public boolean isRunning() {
        return mRunning;
    }

    // 取消后不再回调任何结果
    public void cancel(boolean forceCancel) {
        // The forceCancel argument is ignored here. The library uses it to cancel even past its
        // progress threshold for cancelling.
        mCancelled = true;
        Call call = mCall;
        if (call != null) call.cancel();
    }

    public void finish() {
        mRunning = false;
        mCall = null;
    }

    protected boolean isCancelled() {
        return mCancelled;
    }

    // 异步请求，结果在主线程回调
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        Call call;
        try {
            call = newCall();
        } catch (ANError e) {
            deliver(listener, null, e);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(listener, null, new ANError(0, null, "connectionError", e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    deliver(listener, parseJSON(readBody(response)), null);
                } catch (ANError e) {
                    deliver(listener, null, e);
                }
            }
        });
    }

    private void deliver(final JSONObjectRequestListener listener, final JSONObject json, final ANError error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mCancelled) return;
            finish();
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onResponse(json);
            }
        });
    }

    // 同步执行（Rx 版在订阅线程上调用），返回 2xx 响应体
    protected byte[] execute() throws ANError {
        try {
            return readBody(newCall().execute());
        } catch (IOException e) {
            throw new ANError(0, null, "connectionError", e);
        }
    }

    protected static JSONObject parseJSON(byte[] bytes) throws ANError {
        String body = new String(bytes, StandardCharsets.UTF_8);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new ANError(0, body, "parseError", e);
        }
    }

    private static byte[] readBody(Response response) throws ANError {
        try (Response r = response) {
            byte[] bytes = r.body().bytes();
            if (!r.isSuccessful()) {
                throw new ANError(r.code(), new String(bytes, StandardCharsets.UTF_8), "responseFromServerError", null);
            }
            return bytes;
        } catch (IOException e) {
            throw new ANError(0, null, "connectionError", e);
        }
    }

    private Call newCall() throws ANError {
        Request.Builder builder = new Request.Builder();
        try {
            HttpUrl.Builder url = HttpUrl.get(mUrl).newBuilder();
            for (Map.Entry<String, String> e : mQueryParams.entrySet()) {
                url.addQueryParameter(e.getKey(), e.getValue());
            }
            builder.url(url.build());
            for (Map.Entry<String, String> e : mHeaders.entrySet()) {
                builder.addHeader(e.getKey(), e.getValue());
            }
        } catch (IllegalArgumentException e) {
            throw new ANError(0, null, "connectionError", e);
        }
        builder.method(mMethod, "GET".equals(mMethod) ? null : withProgress(buildBody()));
        mRunning = true;
        mCall = sClient.newCall(builder.build());
        return mCall;
    }

    // 表单体（无参数时为空表单）；multipart 下每个文件一段，类型按文件名判断
    private RequestBody buildBody() {
        if (mMultipart && !(mBodyParams.isEmpty() && mFiles.isEmpty())) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : mBodyParams.entrySet()) {
                multipart.addFormDataPart(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, List<File>> e : mFiles.entrySet()) {
                for (File file : e.getValue()) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                    multipart.addFormDataPart(e.getKey(), file.getName(), RequestBody.create(file, mediaType));
                }
            }
            return multipart.build();
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : mBodyParams.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        return form.build();
    }

    // 写出请求体时把已写字节数报给上传进度监听（主线程）
    private RequestBody withProgress(final RequestBody body) {
        final UploadProgressListener listener = mUploadListener;
        if (listener == null) return body;
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long mWritten;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        mWritten += byteCount;
                        final long written = mWritten;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (!mCancelled) listener.onProgress(written, total);
                        });
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }

    public static class PostRequestBuilder<T extends PostRequestBuilder> {

        protected final ANRequest mRequest;

        public PostRequestBuilder(String url) {
            this(new ANRequest("POST", url));
        }

        protected PostRequestBuilder(ANRequest request) {
            mRequest = request;
        }

        @SuppressWarnings("unchecked")
        public T addHeaders(String key, String value) {
            mRequest.mHeaders.put(key, value);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addBodyParameter(String key, String value) {
            if (value != null) mRequest.mBodyParams.put(key, value);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addBodyParameter(Map<String, String> params) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                addBodyParameter(e.getKey(), e.getValue());
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addQueryParameter(String key, String value) {
            mRequest.mQueryParams.put(key, value);
            return (T) this;
        }

        public ANRequest build() {
            return mRequest;
        }
    }
}
