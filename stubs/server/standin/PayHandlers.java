// 替身后台（stand-in backend）的一部分：打印缴费通知、催缴记录、缴费二维码与欠费（/api/urgeToPay/*、/api/app/urge/payer/*、/api/app/appPay/*）。
package standin;

import static standin.StandInServer.db;
import static standin.StandInServer.prefixRoute;
import static standin.StandInServer.route;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class PayHandlers {
    static void register() {
        route("/api/urgeToPay/urgeToPDAPay", PayHandlers::urge);
        prefixRoute("/api/app/urge/payer/PrintOutTheInvoice/", PayHandlers::printed);
        prefixRoute("/api/app/urge/payer/generateRQ/", PayHandlers::plateQr);
        route("/api/app/appPay/QRCodePayment", PayHandlers::orderQr);
        route("/api/app/urge/payer/arrears", PayHandlers::arrears);
        route("/api/app/urge/payer/arrears/sum", PayHandlers::arrearsSum);
        route("/api/app/urge/payer/arrears/qrPayment", PayHandlers::arrearsQr);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** POST userId、walletId（订单号）、urgeTime：记下一次催缴（记在令牌的账号名下，计入统计的催缴次数）。 */
    static void urge(StandInServer.Req r) throws Exception {
        db.urges.add(new JSONObject().put("userId", r.userId()));
        r.ok("催缴记录成功", null);
    }

    /** POST …/PrintOutTheInvoice/{plate}/{color}/{carType}：打印上报，只回答成功。 */
    static void printed(StandInServer.Req r) throws Exception {
        r.ok("打印记录成功", null);
    }

    /** POST …/generateRQ/{plate}/{color}/{carType}：image/png 二维码，内容为该车牌（在停订单至今的费用 + 欠费）的支付链接。 */
    static void plateQr(StandInServer.Req r) throws Exception {
        String plate = r.pathArg(0);
        JSONObject o = db.ongoingOfPlate(plate);
        List<JSONObject> unpaid = db.unpaidBills(plate);
        if (o == null && unpaid.isEmpty()) {
            r.fail("未找到该车牌的待缴订单");
            return;
        }
        double amount = Store.sum(unpaid) + (o == null ? 0 : OrderHandlers.fee(o, System.currentTimeMillis()));
        r.qr(db.baseUrl + "/pay?plate=" + enc(plate) + "&color=" + enc(r.pathArg(1)) + "&carType=" + enc(r.pathArg(2))
                + "&amount=" + Store.money(amount));
    }

    /** POST 体 type=1，查询串 list=订单号（可逗号分隔多个）：image/png 二维码，内容为这些订单的支付链接。 */
    static void orderQr(StandInServer.Req r) throws Exception {
        double amount = 0;
        for (String id : r.p("list").split(",")) {
            JSONObject o = db.order(id.trim());
            if (Store.ongoing(o)) amount += OrderHandlers.fee(o, System.currentTimeMillis());
            for (JSONObject b : db.bills)
                if (b.optString("orderId").equals(o.optString("id")) && b.optString("paystatus").equals("0")) amount += Store.sum(List.of(b));
        }
        r.qr(db.baseUrl + "/pay?orders=" + enc(r.p("list")) + "&amount=" + Store.money(amount));
    }

    /** 账号所属路段里未缴的账单（最新在前），可用 plate 只看一个车牌 */
    static List<JSONObject> arrearsOf(JSONObject user, String plate) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = db.bills.size() - 1; i >= 0; i--) {
            JSONObject b = db.bills.get(i);
            JSONObject space = db.space(db.order(b.optString("orderId")).optString("spaceId"));
            if (b.optString("paystatus").equals("0") && db.inPark(user, space.optString("parkId"))
                    && (plate.isEmpty() || b.optString("plate").equals(plate))) result.add(b);
        }
        return result;
    }

    /**
     * POST 可选 plate。data = {list: [{plate, parkName, spaceName, startTime, endTime, amount}]}：
     * 账号所属路段的未缴账单。
     */
    static void arrears(StandInServer.Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : arrearsOf(r.user, r.p("plate"))) {
            JSONObject o = db.order(b.optString("orderId"));
            JSONObject space = db.space(o.optString("spaceId"));
            rows.add(new JSONObject().put("plate", b.optString("plate"))
                    .put("parkName", db.park(space.optString("parkId")).optString("name"))
                    .put("spaceName", space.optString("spaceName")).put("startTime", o.optString("startDate"))
                    .put("endTime", o.optString("endDate")).put("amount", b.optString("shouldmoney")));
        }
        r.ok(new JSONObject().put("list", StandInServer.array(rows)));
    }

    /** POST 可选 plate。有 plate：该车牌（所有路段）未缴的合计；没有：账号所属路段的合计。data = {amount, count} */
    static void arrearsSum(StandInServer.Req r) throws Exception {
        String plate = r.p("plate");
        List<JSONObject> unpaid = plate.isEmpty() ? arrearsOf(r.user, "") : db.unpaidBills(plate);
        r.ok(new JSONObject().put("amount", Store.money(Store.sum(unpaid))).put("count", unpaid.size()));
    }

    /** POST plate：image/png 二维码，内容为一次付清该车牌全部欠费的支付链接；没有欠费时 code "400"。 */
    static void arrearsQr(StandInServer.Req r) throws Exception {
        String plate = r.p("plate");
        List<JSONObject> unpaid = db.unpaidBills(plate);
        if (unpaid.isEmpty()) {
            r.fail("该车牌没有欠费");
            return;
        }
        List<String> ids = new ArrayList<>();
        for (JSONObject b : unpaid) ids.add(b.optString("id"));
        r.qr(db.baseUrl + "/pay?plate=" + enc(plate) + "&bills=" + String.join(",", ids) + "&amount=" + Store.money(Store.sum(unpaid)));
    }
}
