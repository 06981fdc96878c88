// 替身：posprinter 蓝牙打印服务。已配对的蓝牙设备地址都能连上，其它地址连接失败；
// 发来的 ESC/POS 字节按行解回文字（GBK），相连的光栅位图拼回一张 Bitmap，记到 printerstub.PaperRoll。
// 测试开关：静态字段 sWriteFails（默认 false）——为 true 时 WriteSendData 回调 OnFailed、不出纸；未连接时同样失败
package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.StatusCallBack;
import net.posprinter.posprinterface.TaskCallback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import printerstub.PaperRoll;

public class PosprinterService extends Service {
    public static boolean sWriteFails = false;

    private final PrinterBinder mBinder = new PrinterBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static class PrinterBinder extends Binder implements IMyBinder {
        private String mAddress;

        @Override
        public void ConnectBtPort(String address, Context context, TaskCallback callback, StatusCallBack statusCallBack) {
            // The context and status callback are ignored here, so an unexpected disconnect is
            // never reported, whereas the SDK opens a real Bluetooth link and reports its loss
            // through the status callback.
            if (isBonded(address)) {
                mAddress = address;
                callback.OnSucceed();
            } else {
                mAddress = null;
                callback.OnFailed();
            }
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            mAddress = null;
            callback.OnSucceed();
        }

        @Override
        public void WriteSendData(TaskCallback callback, ProcessData processData) {
            if (mAddress == null || sWriteFails) {
                callback.OnFailed();
                return;
            }
            PaperRoll.print(decode(processData.processDataBeforeSend()));
            callback.OnSucceed();
        }
    }

    private static boolean isBonded(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (address.equalsIgnoreCase(device.getAddress())) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            return false;
        }
        return false;
    }

    // 文字字节攒到 LF 为一行；ESC/GS 开头的其它指令不产生内容；相连的 GS v 0 光栅块拼成一张图
    private static List<Object> decode(List<byte[]> data) {
        List<Object> job = new ArrayList<>();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream raster = new ByteArrayOutputStream();
        int rowBytes = 0;
        for (byte[] b : data) {
            boolean isRaster = b.length >= 8 && b[0] == 0x1D && b[1] == 0x76 && b[2] == 0x30;
            int rasterRowBytes = isRaster ? (b[4] & 0xFF) | (b[5] & 0xFF) << 8 : 0;
            if (raster.size() > 0 && (!isRaster || rasterRowBytes != rowBytes)) {
                job.add(toBitmap(raster.toByteArray(), rowBytes));
                raster.reset();
            }
            if (isRaster) {
                rowBytes = rasterRowBytes;
                raster.write(b, 8, b.length - 8);
            } else if (b.length > 0 && (b[0] == 0x1B || b[0] == 0x1D)) {
                continue;
            } else {
                for (byte c : b) {
                    if (c == 0x0A) {
                        job.add(new String(text.toByteArray(), Charset.forName("GBK")));
                        text.reset();
                    } else {
                        text.write(c);
                    }
                }
            }
        }
        if (raster.size() > 0) {
            job.add(toBitmap(raster.toByteArray(), rowBytes));
        }
        if (text.size() > 0) {
            job.add(new String(text.toByteArray(), Charset.forName("GBK")));
        }
        return job;
    }

    private static Bitmap toBitmap(byte[] bits, int rowBytes) {
        int width = rowBytes * 8;
        int height = bits.length / rowBytes;
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            int y = i / width;
            boolean black = (bits[y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0;
            pixels[i] = black ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
