// 替身：posprinter 蓝牙打印 SDK 的任务回调
package net.posprinter.posprinterface;

public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
