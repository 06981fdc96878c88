/*
 * Drives the payment-notice printing flow from a parking space's live order through each of the
 * four printer screens, plus merged back-payment and the bill list, against the StandIn server.
 * The printer type is stored under key_printer_choose and doubles as an index into PRINTERS, which
 * says which fragment must open. Printer stubs expose static status fields and a PaperRoll that
 * collects every printed line or bitmap. setUp resets all of them so each test starts from a
 * fault-free printer. Results are checked through on-screen text, decoded QR codes, dialogs,
 * toasts and messages logged under the tag "xy".
 */
package com.ralrevik.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.lc_print_sdk.PrintUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.newland.aidl.printer.AidlPrinter;
import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.R;
import com.ralrevik.base.RecyclerItemObject;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.patrol.datamanager.OrderDataManager;
import com.ralrevik.patrol.fragments.BTPrinter2Fragment;
import com.ralrevik.patrol.fragments.BTPrinterFragment;
import com.ralrevik.patrol.fragments.NewlandPrinterFragment;
import com.ralrevik.patrol.fragments.PrinterFragment;
import com.ralrevik.patrol.tabfragment.TabMyView;
import com.ralrevik.testing.StandIn;
import com.ralrevik.testing.Ui;
import com.urovo.util.PrinterHelper;

import net.posprinter.service.PosprinterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import printerstub.PaperRoll;

/** 打印缴费通知（四种打印机）、合并补缴、账单列表 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPayTest {
    /**
     * A query fragment with the plate number URL-encoded; every payment QR code, on screen or on
     * paper, must contain it.
     */
    private static final String PLATE_LINK = "plate=" + URLEncoder.encode("闽H23456", StandardCharsets.UTF_8);
    /**
     * Position is the printer type: 0 uses the printer2_ view ids, while types 1 to 3 share the
     * bt_printer_ ids.
     */
    private static final Class<?>[] PRINTERS = {PrinterFragment.class, BTPrinterFragment.class, BTPrinter2Fragment.class, NewlandPrinterFragment.class};
    private PatrolActivity mPatrol;

    @Before
    public void setUp() throws Exception {
        Ui.useServer(StandIn.start());
        PaperRoll.clear();
        // These statics persist beyond a single test, so a fault set earlier would break every
        // later print unless reset here.
        PrinterHelper.sStatus = 0;
        PrintUtil.sState = 0;
        AidlPrinter.sStatus = 0;
        PosprinterService.sWriteFails = false;
        BTPrinterFragment.ISCONNECT = false;
        // Written before signing in so the patrol screen starts with this park ID.
        AppBase.getInstance().getAppDatabase().edit().putString("key_ParkID", "101").apply();
        mPatrol = (PatrolActivity) Ui.signIn("xj001", "123456");
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop();
    }

    /** 在车位宫格里点开车位详情（实时订单），等订单到来 */
    private ContainerActivity openSpace(String spaceName) {
        ContainerActivity detail = Ui.openSpace(mPatrol, spaceName).get();
        // The order number only contains "SN" once the live order has arrived from the server.
        Ui.waitUntil(() -> text(detail, R.id.rt_order_number).contains("SN"));
        return detail;
    }

    /** 选好打印机类型，点“打印小票” */
    private ContainerActivity openPrinter(Activity detail, int type) {
        AppBase.getInstance().getAppDatabase().edit().putInt("key_printer_choose", type).apply();
        // The stored choice must be written before the click, because the print button opens
        // whichever screen the stored type selects.
        return printerScreen(detail, type);
    }

    /** 点“打印小票”，打开所选类型的打印页，等缴费二维码请求结束 */
    private static ContainerActivity printerScreen(Activity detail, int type) {
        detail.findViewById(R.id.rt_order_print).performClick();
        ContainerActivity printer = Ui.startFrom(shadowOf(detail).getNextStartedActivity());
        assertEquals(PRINTERS[type], printer.getSupportFragmentManager().findFragmentById(R.id.container_fragment_layout).getClass());
        // Types 1 to 3 reuse one layout, so only type 0 needs its own QR and refresh view ids.
        int qr = type == 0 ? R.id.printer2_qrcode_img : R.id.bt_printer_qrcode_img;
        int refresh = type == 0 ? R.id.printer2_refresh_QRCode : R.id.bt_printer_refresh_QRCode;
        // The wait ends either way: QR shown when the fare request succeeds, refresh button shown
        // when it fails, as in printingWithoutFareQrIsRefused.
        Ui.waitUntil(() -> ((ImageView) printer.findViewById(qr)).getDrawable() != null
                || printer.findViewById(refresh).getVisibility() == View.VISIBLE);
        return printer;
    }

    /** 蓝牙打印服务可绑定，已配对一台打印机 */
    private static void pairBluetoothPrinter(boolean paired) {
        // Connecting needs this permission before the screen can list paired devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Binding to PosprinterService returns the binder of a Robolectric-built instance, whose
        // sWriteFails flag then controls the Bluetooth writes.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), PosprinterService.class),
                new ComponentName(RuntimeEnvironment.getApplication(), PosprinterService.class),
                Robolectric.setupService(PosprinterService.class).onBind(null));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("BT-58");
        // With paired false the bonded set is empty, which makes the connection refusals
        // reachable.
        shadowOf(adapter).setBondedDevices(paired ? Set.of(device) : Set.of());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean logged(String part) {
        // Only messages under the tag "xy" count, and a substring is enough.
        return ShadowLog.getLogsForTag("xy").stream().anyMatch(item -> item.msg.contains(part));
    }

    private static String decodeQr(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Pixels are copied row by row, width w as the stride, as RGBLuminanceSource expects.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // 屏幕上和票据上的二维码都是端正的黑白图
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** 界面显示订单与缴费二维码；打印出票据文字和两张二维码，上报打印与催缴 */
    private static void printsNoticeAndReports(Activity printer, int plateId, int qrId, int confirmId) throws Exception {
        // Screen check first: plate label and a QR code that carries the plate link.
        assertEquals("车牌号码：闽H23456", text(printer, plateId));
        assertTrue(decodeQr(((BitmapDrawable) ((ImageView) printer.findViewById(qrId)).getDrawable()).getBitmap()).contains(PLATE_LINK));

        printer.findViewById(confirmId).performClick();
        // The two log lines show that both the print record and the payment reminder were
        // reported.
        Ui.waitUntil(() -> logged("打印记录成功") && logged("催缴记录成功"));
        StringBuilder ticket = new StringBuilder();
        List<Bitmap> images = new ArrayList<>();
        // The roll holds text lines and Bitmaps in print order; text is joined one per line so
        // several consecutive lines can be matched at once.
        for (Object item : PaperRoll.sheets()) {
            if (item instanceof Bitmap) images.add((Bitmap) item);
            else ticket.append(item).append('\n');
        }
        assertTrue(ticket.toString(), ticket.toString().contains("车牌号码：闽H23456\n停车路段：中山路\n泊 位 号：A002\n"));
        assertTrue(ticket.toString().contains("未缴费用：  10.00元\n未缴笔数：  2\n"));
        // Exactly two images: the first must be the payment QR, and the second is only counted.
        assertEquals(2, images.size());
        assertTrue(decodeQr(images.get(0)).contains(PLATE_LINK));
    }

    @Test
    public void urovoPrinterPrintsNotice() throws Exception {
        ContainerActivity printer = openPrinter(openSpace("A002"), 0);
        printsNoticeAndReports(printer, R.id.printer2_plate_number, R.id.printer2_qrcode_img, R.id.printer2_confirm_button);
    }

    @Test
    public void bluetoothPrinterConnectsToPairedPrinterAndPrintsNotice() throws Exception {
        pairBluetoothPrinter(true);
        ContainerActivity printer = openPrinter(openSpace("A002"), 1);
        // The state button lists paired devices; item 0 is the only one paired by
        // pairBluetoothPrinter(true).
        printer.findViewById(R.id.bt_printer_state_button).performClick();
        shadowOf(Ui.latestDialog()).clickOnItem(0);
        assertEquals("蓝牙设备已链接", ShadowToast.getTextOfLatestToast());
        printsNoticeAndReports(printer, R.id.bt_printer_plate_number, R.id.bt_printer_qrcode_img, R.id.bt_printer_confirm_button);
    }

    @Test
    public void pdaPrinterPrintsNotice() throws Exception {
        ContainerActivity printer = openPrinter(openSpace("A002"), 2);
        printsNoticeAndReports(printer, R.id.bt_printer_plate_number, R.id.bt_printer_qrcode_img, R.id.bt_printer_confirm_button);
    }

    /** 新大陆打印机：类型在“我的”页签里选 */
    @Test
    public void newlandPrinterChosenOnMyTabPrintsNotice() throws Exception {
        mPatrol.findViewById(R.id.patrol_tab_my).performClick();
        TabMyView my = (TabMyView) mPatrol.getSupportFragmentManager().findFragmentByTag("my");
        // Rows are searched by title instead of a fixed position; if no row has that title, get()
        // throws at the end of the list.
        int row = 0;
        while (!mPatrol.getString(R.string.printer_choose).equals(((RecyclerItemObject) my.dataList().get(row)).title)) row++;
        // The row is scrolled into view and the layout settled first, because a row off screen has
        // no view holder to click.
        my.getRecyclerView().scrollToPosition(row);
        Ui.settle();
        my.getRecyclerView().findViewHolderForAdapterPosition(row).itemView.performClick();
        // Item 3 stores the type that PRINTERS maps to NewlandPrinterFragment.
        shadowOf(Ui.latestDialog()).clickOnItem(3);

        // printerScreen is used instead of openPrinter because the type was already stored through
        // the dialog.
        ContainerActivity printer = printerScreen(openSpace("A002"), 3);
        printsNoticeAndReports(printer, R.id.bt_printer_plate_number, R.id.bt_printer_qrcode_img, R.id.bt_printer_confirm_button);
    }

    /** 缴费二维码没拿到时，每种打印机都拒绝打印 */
    @Test
    public void printingWithoutFareQrIsRefused() throws Exception {
        pairBluetoothPrinter(true);
        ContainerActivity detail = openSpace("A002");
        // The order is already loaded, so stopping the server only makes each printer screen's
        // fare QR request fail.
        StandIn.stop();
        for (int type = 0; type < 4; type++) {
            ContainerActivity printer = openPrinter(detail, type);
            // The Bluetooth printer is connected first so the refusal comes from the missing QR
            // and not from the missing connection.
            if (type == 1) {
                printer.findViewById(R.id.bt_printer_state_button).performClick();
                shadowOf(Ui.latestDialog()).clickOnItem(0);
            }
            printer.findViewById(type == 0 ? R.id.printer2_confirm_button : R.id.bt_printer_confirm_button).performClick();
            assertEquals("请刷新收款二维码后再打印", Ui.awaitDialogMessage());
            // Dismissing keeps the next pass from reading this dialog again as the latest one.
            Ui.latestDialog().dismiss();
        }
        assertTrue(PaperRoll.sheets().isEmpty());
    }

    /** 蓝牙打印机未连接时拒绝打印：记住的打印机已不在配对列表里，也没有其它配对设备 */
    @Test
    public void bluetoothPrinterRefusesWhileNotConnected() {
        pairBluetoothPrinter(false);
        // The remembered address belongs to a device that is no longer bonded, so opening the
        // screen fails to connect.
        AppBase.getInstance().getAppDatabase().edit().putString("key_BT_Addr", "00:11:22:33:44:55").apply();
        ContainerActivity printer = openPrinter(openSpace("A002"), 1);
        assertEquals("蓝牙设备链接失败", ShadowToast.getTextOfLatestToast());

        printer.findViewById(R.id.bt_printer_confirm_button).performClick();
        assertEquals("蓝牙设备未链接", Ui.awaitDialogMessage());
        printer.findViewById(R.id.bt_printer_state_button).performClick();
        assertEquals("未发现已经配对的蓝牙设备，请先进行蓝牙设备配对后再试。", Ui.awaitDialogMessage());
        assertTrue(PaperRoll.sheets().isEmpty());
    }

    /** 蓝牙打印页重建（如旋转屏幕）或关闭后，不再占着打印服务的绑定 */
    @Test
    public void bluetoothPrinterUnbindsServiceWhenDestroyed() {
        pairBluetoothPrinter(true);
        ContainerActivity detail = openSpace("A002");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Measured after the detail screen is open, so only the Bluetooth printer screen's binding
        // changes the count.
        int bound = app.getBoundServiceConnections().size();
        AppBase.getInstance().getAppDatabase().edit().putInt("key_printer_choose", 1).apply();
        detail.findViewById(R.id.rt_order_print).performClick();
        ActivityController<ContainerActivity> printer = Robolectric.buildActivity(ContainerActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        printer.recreate();
        // One more than the baseline after recreate means the old instance released its binding
        // and only the new one holds one.
        assertEquals(bound + 1, app.getBoundServiceConnections().size());
        printer.pause().stop().destroy();
        assertEquals(bound, app.getBoundServiceConnections().size());
    }

    /** 订单管理里没有当前订单时（updateView 允许这种情况），打印页照常打开 */
    @Test
    public void printerScreensOpenWithoutCurrentOrder() {
        pairBluetoothPrinter(true);
        // Drops the current order so the fragments have to open without one; only types 0 to 2 are
        // opened here.
        OrderDataManager.getInstance().release();
        for (int type = 0; type < 3; type++) {
            ContainerActivity printer = Ui.startFrom(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                    .putExtra("FragmentClass", PRINTERS[type].getName()));
            assertEquals(PRINTERS[type], printer.getSupportFragmentManager().findFragmentById(R.id.container_fragment_layout).getClass());
        }
    }

    /** 打印机报错时显示各自的提示，不出票也不上报催缴 */
    @Test
    public void printerFaultsShowTheirMessageAndSkipTheUrge() {
        pairBluetoothPrinter(true);
        ContainerActivity detail = openSpace("A002");

        // Each status set here is paired with the dialog message the matching printer screen must
        // show; every case uses a different stub, so earlier settings do not leak into later ones.
        PrinterHelper.sStatus = -1;
        openPrinter(detail, 0).findViewById(R.id.printer2_confirm_button).performClick();
        assertEquals("纸张不足", Ui.awaitDialogMessage());
        PrinterHelper.sStatus = 1;
        openPrinter(detail, 0).findViewById(R.id.printer2_confirm_button).performClick();
        assertEquals("找不到打印设备(手持PDA)，请确认打印设备类型", Ui.awaitDialogMessage());

        PrintUtil.sState = 1;
        openPrinter(detail, 2).findViewById(R.id.bt_printer_confirm_button).performClick();
        assertEquals("打印机缺纸", Ui.awaitDialogMessage());
        PrintUtil.sState = -1;
        openPrinter(detail, 2).findViewById(R.id.bt_printer_confirm_button).performClick();
        assertEquals("打印机(PDA New)链接失败！请确认打印设备类型。", Ui.awaitDialogMessage());

        AidlPrinter.sStatus = 2;
        openPrinter(detail, 3).findViewById(R.id.bt_printer_confirm_button).performClick();
        assertEquals("超温", Ui.awaitDialogMessage());

        // Writes to the Bluetooth service now fail after a successful connection, which shows as a
        // toast and not as a dialog.
        PosprinterService.sWriteFails = true;
        ContainerActivity bt = openPrinter(detail, 1);
        bt.findViewById(R.id.bt_printer_state_button).performClick();
        shadowOf(Ui.latestDialog()).clickOnItem(0);
        bt.findViewById(R.id.bt_printer_confirm_button).performClick();
        assertEquals("链接设备(蓝牙打印机)失败！请确认打印设备类型", ShadowToast.getTextOfLatestToast());

        // The print record is still reported, so waiting for it and settling gives any reminder
        // report time to appear before checking that none did.
        Ui.waitUntil(() -> logged("打印记录成功"));
        Ui.settle();
        assertTrue(PaperRoll.sheets().isEmpty());
        assertFalse(logged("催缴记录成功"));
    }

    /** 合并补缴：有欠费的车位，显示该车牌的未缴合计、笔数和一次付清的二维码 */
    @Test
    public void mergePaymentShowsPlateArrearsAndQr() throws Exception {
        ContainerActivity detail = openSpace("A002");
        // The button is only enabled when the space's plate has arrears.
        assertTrue(detail.findViewById(R.id.rt_order_payall).isEnabled());
        detail.findViewById(R.id.rt_order_payall).performClick();
        ContainerActivity merge = Ui.startFrom(shadowOf(detail).getNextStartedActivity());
        assertEquals("合并补缴", merge.getTitle().toString());
        ImageView qr = merge.findViewById(R.id.merge_qrcode_img);
        // Waits for both the QR and the arrears count, since the two fill in separately.
        Ui.waitUntil(() -> qr.getDrawable() != null && text(merge, R.id.merge_arrears_num).length() > 0);
        assertEquals("车牌号码：闽H23456", text(merge, R.id.merge_plate_number));
        assertEquals("未缴费用：10.00元", text(merge, R.id.merge_arrears_amount));
        assertEquals("未缴笔数：2", text(merge, R.id.merge_arrears_num));
        String link = decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // amount=10.00 equals the two unpaid bills listed in billListShowsTheCurrentOrdersBills,
        // 6.00 + 4.00.
        assertTrue(link, link.contains(PLATE_LINK) && link.contains("amount=10.00"));
    }

    /** 账单列表：有欠费时订单页显示“历史欠费”，点开列出当前订单的账单；没有欠费时不显示 */
    @Test
    public void billListShowsTheCurrentOrdersBills() {
        // Space A001 has no arrears, so its arrears link is hidden.
        assertEquals(View.GONE, openSpace("A001").findViewById(R.id.rt_order_detail_to_arrears_list).getVisibility());

        ContainerActivity detail = openSpace("A002");
        View arrears = detail.findViewById(R.id.rt_order_detail_to_arrears_list);
        assertEquals(View.VISIBLE, arrears.getVisibility());
        arrears.performClick();
        ContainerActivity bills = Ui.startFrom(shadowOf(detail).getNextStartedActivity());
        assertEquals("历史欠费", bills.getTitle().toString());
        Ui.settle();
        List<String> rows = new ArrayList<>();
        // Every text on the screen is gathered in layout order, so the two bills must appear as
        // consecutive blocks.
        collectTexts(bills.getWindow().getDecorView(), rows);
        String list = String.join("\n", rows);
        // (?s) lets .* span line breaks, and each time is matched as two whitespace-free tokens;
        // example: BL5001 due 6.00, then BL5002 due 4.00, both unpaid.
        assertTrue(list, list.matches("(?s).*账单编号：BL5001\n时间：\\S+ \\S+\n应缴：6.00元  实缴：0.00元\n未缴费\n"
                + "账单编号：BL5002\n时间：\\S+ \\S+\n应缴：4.00元  实缴：0.00元\n未缴费\n.*"));
    }

    /**
     * Walks the view tree depth first, adding each TextView's text (buttons included, since they
     * are TextViews) before visiting a group's children in index order.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
    }
}
