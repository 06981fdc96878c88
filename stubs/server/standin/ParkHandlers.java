// 替身后台（stand-in backend）的一部分：巡检的路段与泊位网格、车型（/api/app/appParking/*、/api/report/getAllCarType）。
package standin;

import static standin.StandInServer.db;
import static standin.StandInServer.route;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ParkHandlers {
    static void register() {
        route("/api/app/appParking/getAllParking", ParkHandlers::allParking);
        route("/api/app/appParking/getSpacesByParkingId", ParkHandlers::spaces);
        route("/api/report/getAllCarType", r -> r.ok(db.carTypes));
    }

    /** GET。账号所属路段；data = [{Id, Name, Address, Leveladdress, total, use, rateInfo, responseTel, responsible, createdTime}]（ParkingObject 的字段） */
    static void allParking(StandInServer.Req r) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject p : db.parksOf(r.user)) {
            List<JSONObject> spaces = db.spacesOf(p.optString("id"));
            data.put(new JSONObject()
                    .put("Id", p.optString("id"))
                    .put("Name", p.optString("name"))
                    .put("Address", p.optString("address"))
                    .put("Leveladdress", p.optString("levelAddress"))
                    .put("total", spaces.size())
                    .put("use", taken(spaces))
                    .put("rateInfo", p.optString("rateInfo"))
                    .put("responseTel", p.optString("responseTel"))
                    .put("responsible", p.optString("responsible"))
                    .put("createdTime", p.optString("createdTime")));
        }
        r.ok(data);
    }

    /**
     * POST parkingId、page、pageSize。data = {space: [泊位], total, use}；路段不存在或不属于该账号时 code "5023"。
     * 泊位字段（ParkingSpaceObject 读取的）：id、spaceId、spaceName、status（1 占用 / 0 空闲，由进行中的订单决定）、
     * device、onlineStatus（"1" 在线）、alarmStatus、arrears（车牌未缴账单数）、licencePlate、licenceColor、
     * member、monthlyMember、startTime、pre、recordSourceType（0 系统 / 1 人工）。
     */
    static void spaces(StandInServer.Req r) throws Exception {
        String parkId = r.p("parkingId");
        if (db.park(parkId) == null || !db.inPark(r.user, parkId)) {
            r.fail("5023", "路段不存在或未分配给当前账号");
            return;
        }
        List<JSONObject> spaces = db.spacesOf(parkId);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject s : spaces) all.add(spaceJson(s));
        JSONObject data = StandInServer.page(r, all, "page", "pageSize");
        r.ok(new JSONObject().put("space", data.get("list")).put("total", spaces.size()).put("use", taken(spaces)));
    }

    static JSONObject spaceJson(JSONObject s) throws Exception {
        String id = s.optString("id");
        boolean online = db.online(s);
        JSONObject j = new JSONObject()
                .put("id", id)
                .put("spaceId", id)
                .put("spaceName", s.optString("spaceName"))
                .put("device", s.optString("imei"))
                .put("onlineStatus", online ? "1" : "0")
                .put("alarmStatus", online ? s.optString("alarmStatus", "正常") : "离线");
        JSONObject o = db.ongoingOnSpace(id);
        j.put("status", o == null ? 0 : 1);
        if (o != null) {
            String plate = o.optString("plate");
            JSONObject member = db.members.get(plate);
            j.put("licencePlate", plate)
                    .put("licenceColor", o.optString("plateColor"))
                    .put("member", member != null)
                    .put("monthlyMember", member != null && member.optBoolean("monthly"))
                    .put("startTime", o.optString("startDate"))
                    .put("pre", o.optInt("pre", 100))
                    .put("recordSourceType", o.optInt("source"))
                    .put("arrears", db.unpaidBills(plate).size());
        }
        return j;
    }

    static int taken(List<JSONObject> spaces) {
        int n = 0;
        for (JSONObject s : spaces) if (db.ongoingOnSpace(s.optString("id")) != null) n++;
        return n;
    }
}
