// 替身后台（stand-in backend）的一部分：读入种子数据，并在内存里保存全部状态（账号、令牌、路段、泊位、设备、订单、账单、照片等）。
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Store {
    final String baseUrl;
    final int gpsFrequency;
    final JSONArray carTypes;
    final List<JSONObject> users, parks, devices, spaces, orders, bills, reports, dispatches;
    final Map<String, JSONObject> members = new HashMap<>();    // 车牌 → {plate, monthly}
    final Map<String, String> tokens = new HashMap<>();         // 令牌 → 用户 id
    final Map<String, byte[]> files = new HashMap<>();          // 文件名 → 图片内容
    final List<JSONObject> urges = new ArrayList<>();           // 催缴 {userId}：统计里的催缴次数
    private int idSeq = 9000;

    Store(String seedText, String baseUrl) throws Exception {
        this.baseUrl = baseUrl;
        JSONObject seed = new JSONObject(seedText);
        gpsFrequency = seed.optInt("gpsFrequency", 30);
        carTypes = seed.getJSONArray("carTypes");
        users = list(seed, "users");
        parks = list(seed, "parks");
        devices = list(seed, "devices");
        spaces = list(seed, "spaces");
        orders = new ArrayList<>();
        bills = new ArrayList<>();
        reports = list(seed, "reports");
        dispatches = list(seed, "dispatches");
        for (JSONObject m : list(seed, "members")) members.put(m.getString("plate"), m);
        for (JSONObject r : reports) r.put("time", ago(r.optInt("minutesAgo")));
        for (JSONObject d : dispatches) d.put("time", ago(d.optInt("minutesAgo")));
        // 种子订单：把“多少分钟前”换成时间，进行中的订单配一张生成的进场照片，已结束的带上账单
        for (JSONObject o : list(seed, "orders")) {
            o.put("startDate", ago(o.getInt("startMinutesAgo")));
            o.put("endDate", o.has("endMinutesAgo") ? ago(o.getInt("endMinutesAgo")) : "");
            o.put("serial", "SN" + o.getString("id"));
            o.put("inurl", new JSONArray().put(placeholderPhoto(o.getString("id"))));
            o.put("outurl", new JSONArray());
            o.put("forurl", new JSONArray());
            o.put("lastForensicsTime", "");
            JSONObject b = (JSONObject) o.remove("bill");
            if (b != null) {
                addBill(o, b.getString("id"), b.getString("shouldmoney"));
                if (b.optBoolean("paid")) settle(bills.get(bills.size() - 1), o.getString("endDate"));
            }
            orders.add(o);
        }
    }

    private static List<JSONObject> list(JSONObject seed, String key) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = seed.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) result.add(array.optJSONObject(i));
        return result;
    }

    // ---------- 时间与编号 ----------
    static String fmt(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String now() {
        return fmt(System.currentTimeMillis());
    }

    static String ago(int minutes) {
        return fmt(System.currentTimeMillis() - minutes * 60_000L);
    }

    /** 解析 "yyyy-MM-dd HH:mm:ss"，格式不对返回 -1 */
    static long parse(String time) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setLenient(false);
            return f.parse(time).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    static String money(double yuan) {
        return String.format("%.2f", yuan);
    }

    String newId() {
        return String.valueOf(++idSeq);
    }

    // ---------- 查找 ----------
    static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) if (o.optString(key).equals(value)) return o;
        return null;
    }

    JSONObject user(String id) { return find(users, "id", id); }
    JSONObject park(String id) { return find(parks, "id", id); }
    JSONObject space(String id) { return find(spaces, "id", id); }
    JSONObject spaceByName(String name) { return find(spaces, "spaceName", name); }
    JSONObject device(String imei) { return imei.isEmpty() ? null : find(devices, "imei", imei); }
    JSONObject order(String id) { return find(orders, "id", id); }

    JSONObject userByToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : user(id);
    }

    String login(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.optString("id"));
        return token;
    }

    /** 超级管理员看到全部路段，其余账号看到自己所属的路段 */
    List<JSONObject> parksOf(JSONObject user) {
        if (user.optInt("userType") == 2) return parks;
        List<JSONObject> result = new ArrayList<>();
        JSONArray ids = user.optJSONArray("parks");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject p = park(ids.optString(i));
            if (p != null) result.add(p);
        }
        return result;
    }

    boolean inPark(JSONObject user, String parkId) {
        for (JSONObject p : parksOf(user)) if (p.optString("id").equals(parkId)) return true;
        return false;
    }

    List<JSONObject> spacesOf(String parkId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject s : spaces) if (s.optString("parkId").equals(parkId)) result.add(s);
        return result;
    }

    /** 泊位在线：绑定了设备且设备在线 */
    boolean online(JSONObject space) {
        JSONObject d = device(space.optString("imei"));
        return d != null && d.optBoolean("online");
    }

    static boolean ongoing(JSONObject order) {
        return order.optString("endDate").isEmpty();
    }

    /** 泊位上进行中的订单：泊位占用与否完全由它决定 */
    JSONObject ongoingOnSpace(String spaceId) {
        for (JSONObject o : orders) if (ongoing(o) && o.optString("spaceId").equals(spaceId)) return o;
        return null;
    }

    JSONObject ongoingOfPlate(String plate) {
        for (JSONObject o : orders) if (ongoing(o) && o.optString("plate").equals(plate)) return o;
        return null;
    }

    /** 车牌未缴的账单（无牌车不累计欠费） */
    List<JSONObject> unpaidBills(String plate) {
        List<JSONObject> result = new ArrayList<>();
        if (plate.equals("无牌")) return result;
        for (JSONObject b : bills) if (b.optString("paystatus").equals("0") && b.optString("plate").equals(plate)) result.add(b);
        return result;
    }

    static double sum(List<JSONObject> bills) {
        double total = 0;
        for (JSONObject b : bills) total += Double.parseDouble(b.optString("shouldmoney", "0"));
        return total;
    }

    // ---------- 修改 ----------
    JSONObject addBill(JSONObject order, String id, String shouldMoney) throws Exception {
        JSONObject b = new JSONObject();
        b.put("id", id);
        b.put("orderId", order.getString("id"));
        b.put("plate", order.getString("plate"));
        b.put("billserialnum", "BL" + id);
        b.put("billmergeid", "");
        b.put("creatortime", order.getString("endDate"));
        b.put("originalshouldmoney", shouldMoney);
        b.put("shouldmoney", shouldMoney);
        b.put("realitymoney", "0.00");
        b.put("amountofrelief", 0);
        b.put("paystatus", "0");
        b.put("paytype", 1);
        b.put("paytime", "");
        bills.add(b);
        return b;
    }

    static void settle(JSONObject bill, String time) throws Exception {
        bill.put("paystatus", "1");
        bill.put("realitymoney", bill.getString("shouldmoney"));
        bill.put("paytime", time);
    }

    /** 保存上传的图片，返回它在本服务上的地址 */
    String saveFile(String fileName, byte[] data) {
        String ext = fileName != null && fileName.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
        String name = "p" + newId() + ext;
        files.put(name, data);
        return baseUrl + "/files/" + name;
    }

    /** 种子订单的进场照片：一张按订单号着色的纯色图 */
    private String placeholderPhoto(String orderId) throws Exception {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((orderId.hashCode() % 360) / 360f, 0.5f, 0.8f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(100, 150, 120, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return saveFile("seed.png", out.toByteArray());
    }
}
