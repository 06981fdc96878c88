// 替身：posprinter SDK 的位图转换选项，只有用到的阈值二值化与居中
package net.posprinter.utils;

public class BitmapToByteData {
    public enum BmpType {
        Threshold
    }

    public enum AlignType {
        Center
    }
}
