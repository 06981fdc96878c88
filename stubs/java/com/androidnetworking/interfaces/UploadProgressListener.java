// 替身：Fast Android Networking 的上传进度接口（在主线程回调）
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
