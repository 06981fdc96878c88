// 替身：posprinter 蓝牙打印 SDK 的连接状态回调（连接意外断开时调用）
package net.posprinter.posprinterface;

public interface StatusCallBack {
    void onDsiconnect();
}
