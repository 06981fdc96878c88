// 替身：posprinter SDK 的 58mm 打印指令，生成标准 ESC/POS 字节
package net.posprinter.utils;

public class DataForSendToPrinterPos58 {
    // ESC @ 初始化
    public static byte[] initializePrinter() {
        return new byte[]{0x1B, 0x40};
    }

    // ESC $ nL nH 绝对打印位置
    public static byte[] setAbsolutePrintPosition(int nL, int nH) {
        return new byte[]{0x1B, 0x24, (byte) nL, (byte) nH};
    }

    // GS ! n 字符大小
    public static byte[] selectCharacterSize(int n) {
        return new byte[]{0x1D, 0x21, (byte) n};
    }

    // LF 打印并换行
    public static byte[] printAndFeedLine() {
        return new byte[]{0x0A};
    }
}
