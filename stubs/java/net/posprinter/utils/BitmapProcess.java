// 替身：posprinter SDK 的 BitmapProcess，把图片自上而下切成每段 cutHeight 像素高的若干张
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapProcess {
    public static List<Bitmap> cutBitmap(int cutHeight, Bitmap bitmap) {
        List<Bitmap> pieces = new ArrayList<>();
        int width = bitmap.getWidth();
        for (int y = 0; y < bitmap.getHeight(); y += cutHeight) {
            int h = Math.min(cutHeight, bitmap.getHeight() - y);
            int[] pixels = new int[width * h];
            bitmap.getPixels(pixels, 0, width, 0, y, width, h);
            pieces.add(Bitmap.createBitmap(pixels, width, h, Bitmap.Config.ARGB_8888));
        }
        return pieces;
    }
}
