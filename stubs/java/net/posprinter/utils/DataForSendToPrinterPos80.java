// 替身：posprinter SDK 的 80mm 打印指令，生成标准 ESC/POS 字节（含光栅位图 GS v 0）
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class DataForSendToPrinterPos80 {
    // ESC @ 初始化
    public static byte[] initializePrinter() {
        return new byte[]{0x1B, 0x40};
    }

    // LF 打印并换行
    public static byte[] printAndFeedLine() {
        return new byte[]{0x0A};
    }

    // GS v 0 m xL xH yL yH 光栅位图：宽 pageWidth 点，图片阈值二值化后居中（超宽部分截去）
    public static byte[] printRasterBmp(int m, Bitmap bitmap, BitmapToByteData.BmpType bmpType,
                                        BitmapToByteData.AlignType alignType, int pageWidth) {
        // bmpType and alignType are never read: every image is thresholded at gray 128 and
        // centred, while the SDK converts and aligns by the values it is given.
        int bw = bitmap.getWidth();
        int width = Math.min(bw, pageWidth);
        int height = bitmap.getHeight();
        int rowBytes = (pageWidth + 7) / 8;
        int left = (pageWidth - width) / 2;
        int[] pixels = new int[bw * height];
        bitmap.getPixels(pixels, 0, bw, 0, 0, bw, height);

        byte[] out = new byte[8 + rowBytes * height];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = (byte) m;
        out[4] = (byte) (rowBytes % 256);
        out[5] = (byte) (rowBytes / 256);
        out[6] = (byte) (height % 256);
        out[7] = (byte) (height / 256);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * bw + x];
                int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && gray < 128) {
                    int px = left + x;
                    out[8 + y * rowBytes + px / 8] |= (byte) (0x80 >> (px % 8));
                }
            }
        }
        return out;
    }
}
