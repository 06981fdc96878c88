// 打印机替身共用的“纸卷”：各打印机替身（PrinterHelper、PosprinterService、AidlPrinter、PrintUtil）把打印成功的内容
// 按顺序记在这里——文字行为 String（去掉行尾换行，空行不记），图片为 Bitmap 副本。测试或运行用 sheets() 读出票据，clear() 清空
package printerstub;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class PaperRoll {
    private static final List<Object> sSheets = new ArrayList<>();

    private PaperRoll() {
    }

    public static synchronized List<Object> sheets() {
        return new ArrayList<>(sSheets);
    }

    public static synchronized void clear() {
        sSheets.clear();
    }

    /** 图片在交给打印机时复制一份，调用方之后回收原图也不影响票据 */
    public static Bitmap copy(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** 一次打印成功：把这次的文字和图片依次记下 */
    public static synchronized void print(List<Object> job) {
        for (Object item : job) {
            if (item instanceof String) {
                String text = ((String) item).replaceAll("[\r\n]+$", "");
                if (!text.isEmpty()) {
                    sSheets.add(text);
                }
            } else if (item instanceof Bitmap) {
                sSheets.add(item);
            }
        }
    }
}
