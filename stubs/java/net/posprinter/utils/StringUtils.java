// 替身：posprinter SDK 的 StringUtils，文字转成打印机用的 GBK 字节
package net.posprinter.utils;

import java.nio.charset.Charset;

public class StringUtils {
    public static byte[] strTobytes(String str) {
        return str.getBytes(Charset.forName("GBK"));
    }
}
