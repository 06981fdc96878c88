// 替身：posprinter 蓝牙打印 SDK 的待发送数据：一串 ESC/POS 指令和文字字节
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
