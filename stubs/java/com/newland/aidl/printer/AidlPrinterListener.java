// 替身：新大陆设备打印服务的打印结果回调（调用方继承 Stub）
package com.newland.aidl.printer;

import android.os.RemoteException;

public interface AidlPrinterListener {
    void onFinish() throws RemoteException;

    void onError(int errorCode, String msg) throws RemoteException;

    /**
     * This is a plain abstract class; an AIDL-generated Stub extends Binder.
     */
    abstract class Stub implements AidlPrinterListener {
    }
}
