// 替身：posprinter 蓝牙打印服务的 binder 接口（由 service.PosprinterService 实现）
package net.posprinter.posprinterface;

import android.content.Context;

public interface IMyBinder {
    void ConnectBtPort(String address, Context context, TaskCallback callback, StatusCallBack statusCallBack);

    void DisconnectCurrentPort(TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData processData);
}
