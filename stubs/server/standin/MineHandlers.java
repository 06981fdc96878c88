// 替身后台（stand-in backend）的一部分：巡检“我的”页——上报、统计、派单、班组成员、会员与缴费确认、签到签出、轨迹上报。
package standin;

import static standin.StandInServer.db;
import static standin.StandInServer.route;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class MineHandlers {
    static void register() {
        route("/api/parking/CustomerComplain", MineHandlers::reports);
        route("/api/charge/statistics", MineHandlers::statistics);
        route("/api/app/appOperate/listOrderDispatch", MineHandlers::dispatches);
        route("/api/park/getUsersByPID", MineHandlers::teamMembers);
        route("/api/user/checkPlate", MineHandlers::checkPlate);
        route("/api/user/confirmMember", MineHandlers::confirmMember);
        route("/api/user/confirmPay", MineHandlers::confirmPay);
        route("/api/app/appOperate/signIn", MineHandlers::signIn);
        route("/api/app/appOperate/reportTrack", MineHandlers::reportTrack);
        route("/api/app/appOperate/appUserGPSReportFrequency", r -> r.ok(new JSONObject().put("frequency", db.gpsFrequency)));
    }

    /** 账号自己的记录，最新在前 */
    static List<JSONObject> mine(List<JSONObject> all, JSONObject user) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).optString("userId").equals(user.optString("id"))) result.add(all.get(i));
        return result;
    }

    /** POST。data = {list: [{plate, content, time, state（"待处理"/"处理中"/"已处理"）}]} */
    static void reports(StandInServer.Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : mine(db.reports, r.user)) {
            rows.add(new JSONObject().put("plate", o.optString("plate"))
                    .put("content", o.optString("content")).put("time", o.optString("time")).put("state", o.optString("state")));
        }
        r.ok(new JSONObject().put("list", StandInServer.array(rows)));
    }

    /**
     * POST。账号的统计，由内存中的数据算出：data = {createdCount（建的订单数）, endedCount（结束的订单数）,
     * chargeAmount（所结束订单产生的应收金额，元）, urgeCount（催缴次数）}
     */
    static void statistics(StandInServer.Req r) throws Exception {
        int created = 0, ended = 0;
        double charged = 0;
        for (JSONObject o : db.orders) {
            if (o.optString("creatorId").equals(r.userId())) created++;
            if (o.optString("enderId").equals(r.userId())) {
                ended++;
                for (JSONObject b : db.bills) if (b.optString("orderId").equals(o.optString("id"))) charged += Store.sum(List.of(b));
            }
        }
        int urged = mine(db.urges, r.user).size();
        r.ok(new JSONObject().put("createdCount", created).put("endedCount", ended)
                .put("chargeAmount", Store.money(charged)).put("urgeCount", urged));
    }

    /** POST。data = {list: [{spaceName, plate, content, time, handled}], unhandled} */
    static void dispatches(StandInServer.Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        int unhandled = 0;
        for (JSONObject d : mine(db.dispatches, r.user)) {
            rows.add(new JSONObject().put("spaceName", db.space(d.optString("spaceId")).optString("spaceName")).put("plate", d.optString("plate"))
                    .put("content", d.optString("content")).put("time", d.optString("time")).put("handled", d.optBoolean("handled")));
            if (!d.optBoolean("handled")) unhandled++;
        }
        r.ok(new JSONObject().put("list", StandInServer.array(rows)).put("unhandled", unhandled));
    }

    /** POST parkId（管理员）。data = {list: [{realName, account, phone, clockIn}]}：该路段的巡检员 */
    static void teamMembers(StandInServer.Req r) throws Exception {
        String parkId = r.p("parkId");
        if (db.park(parkId) == null) {
            r.fail("路段不存在");
            return;
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : db.users) {
            if (u.optInt("userType") == 1 && db.inPark(u, parkId)) {
                rows.add(new JSONObject().put("realName", u.optString("realName"))
                        .put("account", u.optString("account")).put("phone", u.optString("phone")).put("clockIn", u.optBoolean("clockIn")));
            }
        }
        r.ok(new JSONObject().put("list", StandInServer.array(rows)));
    }

    /** 车牌参数：不合法时回复错误并返回 null */
    static String plateParam(StandInServer.Req r) throws Exception {
        String plate = r.p("plate");
        if (plate.equals("无牌") || !OrderHandlers.plateValid(plate)) r.fail("车牌号不合法");
        else return plate;
        return null;
    }

    /** POST plate。data = {member, unpaidAmount, unpaidCount} */
    static void checkPlate(StandInServer.Req r) throws Exception {
        String plate = plateParam(r);
        if (plate == null) return;
        JSONObject m = db.members.get(plate);
        List<JSONObject> unpaid = db.unpaidBills(plate);
        r.ok(new JSONObject().put("member", m != null)
                .put("unpaidAmount", Store.money(Store.sum(unpaid))).put("unpaidCount", unpaid.size()));
    }

    /** POST plate：加为会员（网格上显示绿牌）；已是会员时 code "400"。 */
    static void confirmMember(StandInServer.Req r) throws Exception {
        String plate = plateParam(r);
        if (plate == null) return;
        if (db.members.containsKey(plate)) {
            r.fail("该车牌已是会员");
            return;
        }
        db.members.put(plate, new JSONObject().put("plate", plate).put("monthly", false));
        r.ok("已添加为会员", null);
    }

    /** POST plate：结清该车牌全部未缴账单；没有未缴时 code "400"。 */
    static void confirmPay(StandInServer.Req r) throws Exception {
        String plate = plateParam(r);
        if (plate == null) return;
        List<JSONObject> unpaid = db.unpaidBills(plate);
        if (unpaid.isEmpty()) {
            r.fail("该车牌没有待缴费用");
            return;
        }
        for (JSONObject b : unpaid) Store.settle(b, Store.now());
        r.ok("缴费确认成功", null);
    }

    /** POST longitude、latitude、signType（0 签到，1 签出）。重复签到、未签到就签出时 code "400"。 */
    static void signIn(StandInServer.Req r) throws Exception {
        String type = r.p("signType");
        boolean in = r.user.optBoolean("clockIn");
        if (type.equals("0") && in) r.fail("您已签到，请勿重复签到");
        else if (type.equals("1") && !in) r.fail("您尚未签到，无法签出");
        else {
            r.user.put("clockIn", type.equals("0"));
            r.ok(type.equals("0") ? "签到成功" : "签出成功", null);
        }
    }

    /** POST longitude、latitude：位置上报，只回答成功。 */
    static void reportTrack(StandInServer.Req r) throws Exception {
        r.ok("位置已上报", null);
    }
}
