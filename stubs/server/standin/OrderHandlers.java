// 替身后台（stand-in backend）的一部分：泊位的订单、建单与结束、改单、取证与照片（/api/app/appParking/*、/api/app/appOperate/*）。
package standin;

import static standin.StandInServer.db;
import static standin.StandInServer.route;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class OrderHandlers {
    /** 车牌：省份简称 + 字母 + 5 位（普通）或 6 位（新能源）；另可为 "无牌" */
    static final Pattern PLATE = Pattern.compile("^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z]([A-Z0-9]{4}[A-Z0-9挂学警港澳]|[A-Z0-9]{6})$");

    static void register() {
        route("/api/app/appParking/getParkingOrderBySpaceId", OrderHandlers::ordersOfSpace);
        route("/api/app/appOperate/enterOrExit", OrderHandlers::enterOrExit);
        route("/api/app/appOperate/updateOrder", OrderHandlers::updateOrder);
        route("/api/app/appOperate/photoForensics", OrderHandlers::forensics);
        route("/api/app/appParking/getImagesByPid", OrderHandlers::images);
    }

    static boolean plateValid(String plate) {
        return plate.equals("无牌") || PLATE.matcher(plate).matches();
    }

    /** 计费：月卡车免费；15 分钟内免费；之后每小时（不足一小时按一小时）2 元；双倍收费翻倍 */
    static double fee(JSONObject o, long end) {
        JSONObject member = db.members.get(o.optString("plate"));
        long minutes = (end - Store.parse(o.optString("startDate"))) / 60_000;
        if ((member != null && member.optBoolean("monthly")) || minutes <= 15) return 0;
        double fee = Math.ceil(minutes / 60.0) * 2;
        return o.optBoolean("doubleCharge") ? fee * 2 : fee;
    }

    /**
     * 订单的 JSON（OrderObject.getFromJSON 读取的字段）。parkingRecordBillEntityList：进行中的订单给出该车牌未缴的
     * 历史账单，已结束的订单给出它自己的账单（见 billJson）；arrears/arrearsNum/arrearsAmount 是该车牌其它订单的未缴账单。
     */
    static JSONObject orderJson(JSONObject o) throws Exception {
        String id = o.optString("id"), plate = o.optString("plate");
        JSONObject space = db.space(o.optString("spaceId"));
        JSONObject park = db.park(space.optString("parkId"));
        List<JSONObject> arrears = new ArrayList<>(), own = new ArrayList<>();
        for (JSONObject b : db.unpaidBills(plate)) if (!b.optString("orderId").equals(id)) arrears.add(b);
        for (JSONObject b : db.bills) if (b.optString("orderId").equals(id)) own.add(b);
        return new JSONObject()
                .put("id", id)
                .put("parkingorderserialnum", o.optString("serial"))
                .put("licenceplate", plate)
                .put("licenceplatecolor", o.optString("plateColor", "5"))
                .put("cartype", o.optString("carType", "1"))
                .put("parkingId", park.optString("id"))
                .put("parkName", park.optString("name"))
                .put("truckspaceid", space.optString("id"))
                .put("spaceName", space.optString("spaceName"))
                .put("deviceid", space.optString("imei").isEmpty() ? "0" : space.optString("imei"))
                .put("startDate", o.optString("startDate"))
                .put("endDate", o.optString("endDate"))
                .put("creatortime", o.optString("startDate"))
                .put("creatoruserid", o.optString("creatorId"))
                .put("lastmodifytime", o.optString("lastModifyTime", o.optString("startDate")))
                .put("lastmodifyuserid", o.optString("lastModifyUserId"))
                .put("customeruserid", "")
                .put("enabledmark", "1")
                .put("notes", "")
                .put("pauseDate", "")
                .put("parkingstatus", Store.ongoing(o) ? "0" : "1")
                .put("recordsourcetype", String.valueOf(o.optInt("source")))
                .put("pre", o.optInt("pre", 100))
                .put("isDoubleCharge", o.optBoolean("doubleCharge") ? "1" : "0")
                .put("arrears", !arrears.isEmpty())
                .put("arrearsNum", String.valueOf(arrears.size()))
                .put("arrearsAmount", Store.money(Store.sum(arrears)))
                .put("inurl", String.join(",", strings(o.optJSONArray("inurl"))))
                .put("outurl", String.join(",", strings(o.optJSONArray("outurl"))))
                .put("forurl", o.optJSONArray("forurl"))
                .put("lastForensicsTime", o.optString("lastForensicsTime"))
                .put("parkingRecordBillEntityList", StandInServer.array(billJson(Store.ongoing(o) ? arrears : own)));
    }

    /** 账单的 JSON（OrderObject 读取的字段；id、orderId、plate 只在后台使用） */
    static List<JSONObject> billJson(List<JSONObject> bills) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject b : bills) {
            JSONObject j = new JSONObject();
            for (String key : new String[]{"billserialnum", "billmergeid", "creatortime", "originalshouldmoney", "shouldmoney",
                    "realitymoney", "amountofrelief", "paystatus", "paytype", "paytime"}) j.put(key, b.get(key));
            result.add(j);
        }
        return result;
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    /** POST spaceId、type（"1" 只要进行中的订单）、page、pageSize。data = [订单]（最新在前） */
    static void ordersOfSpace(StandInServer.Req r) throws Exception {
        String spaceId = r.p("spaceId");
        List<JSONObject> result = new ArrayList<>();
        for (int i = db.orders.size() - 1; i >= 0; i--) {
            JSONObject o = db.orders.get(i);
            if (o.optString("spaceId").equals(spaceId) && (!r.p("type").equals("1") || Store.ongoing(o))) result.add(orderJson(o));
        }
        r.ok(StandInServer.page(r, result, "page", "pageSize").get("list"));
    }

    /**
     * multipart。orderId 为空：建单——space（泊位号）、plate（或 "无牌"）、time（进场时间）、carColor、可选 carType、
     * 文件 file（1～2 张进场照片）；泊位须存在、空闲、属于账号的路段，车牌须合法且不在别处停放。
     * orderId 不为空：结束该订单于 time，file 为取证照片，产生账单（应缴金额见 fee）。
     */
    static void enterOrExit(StandInServer.Req r) throws Exception {
        List<StandInServer.Part> photos = r.files("file");
        long time = Store.parse(r.p("time"));
        if (!r.p("orderId").isEmpty()) {
            JSONObject o = db.order(r.p("orderId"));
            if (!Store.ongoing(o)) r.fail("订单已结束");
            else {
                o.put("endDate", Store.fmt(time));
                o.put("enderId", r.userId());
                for (StandInServer.Part p : photos) o.getJSONArray("outurl").put(db.saveFile(p.fileName, p.data));
                double fee = fee(o, time);
                if (fee > 0) db.addBill(o, db.newId(), Store.money(fee));
                r.ok("订单结束成功", null);
            }
            return;
        }
        String plate = r.p("plate");
        JSONObject space = db.spaceByName(r.p("space"));
        JSONObject other = plate.equals("无牌") ? null : db.ongoingOfPlate(plate);
        if (space == null) r.fail("泊位号不存在");
        else if (!db.inPark(r.user, space.optString("parkId"))) r.fail("该泊位不属于您的路段");
        else if (db.ongoingOnSpace(space.optString("id")) != null) r.fail("该泊位已有进行中的订单");
        else if (!plateValid(plate)) r.fail("车牌号不合法");
        else if (other != null) r.fail("该车辆已在泊位" + db.space(other.optString("spaceId")).optString("spaceName") + "停放");
        else if (time > System.currentTimeMillis() + 60_000) r.fail("进场时间不能晚于当前时间");
        else {
            JSONObject o = new JSONObject();
            String id = db.newId();
            o.put("id", id).put("serial", "SN" + id).put("spaceId", space.optString("id")).put("plate", plate)
                    .put("plateColor", r.p("carColor").isEmpty() ? "5" : r.p("carColor"))
                    .put("carType", r.p("carType").isEmpty() ? db.carTypes.getJSONObject(0).optString("id") : r.p("carType"))
                    .put("startDate", Store.fmt(time)).put("endDate", "").put("source", 1).put("pre", 100)
                    .put("creatorId", r.userId()).put("inurl", new JSONArray()).put("outurl", new JSONArray())
                    .put("forurl", new JSONArray()).put("lastForensicsTime", "");
            for (StandInServer.Part p : photos) o.getJSONArray("inurl").put(db.saveFile(p.fileName, p.data));
            db.orders.add(o);
            r.ok("订单创建成功", null);
        }
    }

    /**
     * 表单或 multipart，orderId 加下列之一（按此顺序取第一个给出的）：plate（修正车牌，可附 file 车牌照片）、
     * pre（车牌置信度）、isDoubleCharge（"1" 设置双倍收费）、只有 file（新的进场照片）。
     * 只能修改进行中的订单。
     */
    static void updateOrder(StandInServer.Req r) throws Exception {
        JSONObject o = db.order(r.p("orderId"));
        List<StandInServer.Part> photos = r.files("file");
        String plate = r.p("plate"), pre = r.p("pre"), dbl = r.p("isDoubleCharge");
        if (!Store.ongoing(o)) {
            r.fail("订单已结束，无法修改");
            return;
        }
        String msg;
        if (!plate.isEmpty()) {
            JSONObject other = plate.equals("无牌") ? null : db.ongoingOfPlate(plate);
            if (!plateValid(plate)) {
                r.fail("车牌号不合法");
                return;
            }
            if (other != null && other != o) {
                r.fail("该车辆已在其它泊位停放");
                return;
            }
            o.put("plate", plate);
            msg = "车牌修正成功";
        } else if (!pre.isEmpty()) {
            o.put("pre", Integer.parseInt(pre));
            msg = "车牌置信度已重置";
        } else if (!dbl.isEmpty()) {
            if (o.optBoolean("doubleCharge")) {
                r.fail("该订单已是双倍收费");
                return;
            }
            o.put("doubleCharge", true);
            msg = "已设置双倍收费";
        } else {
            msg = "进场图片修改成功";
        }
        for (StandInServer.Part p : photos) o.getJSONArray("inurl").put(db.saveFile(p.fileName, p.data));
        o.put("lastModifyTime", Store.now()).put("lastModifyUserId", r.userId());
        r.ok(msg, null);
    }

    /** multipart id（订单号）、file（取证照片）。失败时提示也放在 data 里（应用显示 data）。 */
    static void forensics(StandInServer.Req r) throws Exception {
        JSONObject o = db.order(r.p("id"));
        if (!Store.ongoing(o)) {
            r.json(200, "400", "订单已结束", "订单已结束");
            return;
        }
        for (StandInServer.Part p : r.files("file")) o.getJSONArray("forurl").put(db.saveFile(p.fileName, p.data));
        o.put("lastForensicsTime", Store.now());
        r.ok("取证成功", null);
    }

    /** POST orderId、type（1 进场照片，2 取证照片）。data = [图片地址]，最新的在最后。 */
    static void images(StandInServer.Req r) throws Exception {
        r.ok(db.order(r.p("orderId")).optJSONArray(r.p("type").equals("1") ? "inurl" : "forurl"));
    }
}
