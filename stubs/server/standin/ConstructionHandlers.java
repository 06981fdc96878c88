// 替身后台（stand-in backend）的一部分：施工客户端——泊位搜索、泊位详情、新增泊位并绑定设备、施工账号的路段（/apiapp/*）。
package standin;

import static standin.StandInServer.db;
import static standin.StandInServer.route;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ConstructionHandlers {
    static void register() {
        route("/apiapp/berth/listTruckSpace", ConstructionHandlers::search);
        route("/apiapp/berth/berthDetails", ConstructionHandlers::details);
        route("/apiapp/berth/addTruckSpace", ConstructionHandlers::add);
        route("/apiapp/constructApp/getParkListBy", ConstructionHandlers::parks);
    }

    /** 搜索结果中泊位的 JSON：{id, spaceName, deviceType（0 未绑定设备，1 地磁，2 视频桩）} */
    static JSONObject berthJson(JSONObject s) throws Exception {
        JSONObject device = db.device(s.optString("imei"));
        return new JSONObject().put("id", s.optString("id"))
                .put("spaceName", s.optString("spaceName")).put("deviceType", device == null ? 0 : device.optInt("deviceType"));
    }

    /**
     * POST truckSpaceName 或 imei（包含即匹配，不分大小写）、parkId（"" 为账号的全部路段）、deviceType（"0" 为全部）、
     * curr、limit。data = {list: [泊位 JSON]}；两项都为空时 code "400"。
     */
    static void search(StandInServer.Req r) throws Exception {
        String name = r.p("truckSpaceName").toUpperCase(), imei = r.p("imei"), parkId = r.p("parkId"), type = r.p("deviceType");
        if (name.isEmpty() && imei.isEmpty()) {
            r.fail("搜索内容不能为空");
            return;
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : db.spaces) {
            JSONObject b = berthJson(s);
            if (db.inPark(r.user, s.optString("parkId")) && (parkId.isEmpty() || parkId.equals(s.optString("parkId")))
                    && (type.isEmpty() || type.equals("0") || type.equals(String.valueOf(b.optInt("deviceType"))))
                    && (name.isEmpty() || s.optString("spaceName").toUpperCase().contains(name))
                    && (imei.isEmpty() || s.optString("imei").contains(imei))) rows.add(b);
        }
        r.ok(StandInServer.page(r, rows, "curr", "limit"));
    }

    /**
     * POST id（泊位 id）。data = {spaceName, parkName, imei（未绑定为 ""）, direction（0 无，11/12/21/22）, longitude,
     * latitude, online}
     */
    static void details(StandInServer.Req r) throws Exception {
        JSONObject s = db.space(r.p("id"));
        r.ok(new JSONObject().put("spaceName", s.optString("spaceName"))
                .put("parkName", db.park(s.optString("parkId")).optString("name")).put("imei", s.optString("imei"))
                .put("direction", s.optInt("direction")).put("longitude", s.optDouble("longitude"))
                .put("latitude", s.optDouble("latitude")).put("online", db.online(s)));
    }

    /**
     * POST parkId、longitude、latitude，可选 imei 与 direction（11、12、21、22，界面只会同时给出）。
     * 在该路段新增泊位（编号为路段前缀 + 下一个序号），给了设备就绑定；新泊位即出现在巡检网格里。
     */
    static void add(StandInServer.Req r) throws Exception {
        JSONObject park = db.park(r.p("parkId"));
        String imei = r.p("imei"), direction = r.p("direction");
        JSONObject device = db.device(imei);
        JSONObject bound = imei.isEmpty() ? null : Store.find(db.spaces, "imei", imei);
        double lon, lat;
        try {
            lon = Double.parseDouble(r.p("longitude"));
            lat = Double.parseDouble(r.p("latitude"));
        } catch (NumberFormatException e) {
            r.fail("经纬度格式错误");
            return;
        }
        if (!imei.isEmpty() && device == null) r.fail("设备不存在：" + imei);
        else if (bound != null) r.fail("该设备已绑定泊位" + bound.optString("spaceName"));
        else {
            String prefix = park.optString("prefix");
            int max = 0;
            for (JSONObject s : db.spacesOf(park.optString("id")))
                max = Math.max(max, StandInServer.parseInt(s.optString("spaceName").substring(prefix.length()), 0));
            JSONObject s = new JSONObject().put("id", "s" + db.newId()).put("parkId", park.optString("id"))
                    .put("spaceName", String.format("%s%03d", prefix, max + 1)).put("imei", imei)
                    .put("direction", StandInServer.parseInt(direction, 0)).put("longitude", lon).put("latitude", lat);
            db.spaces.add(s);
            r.ok("泊位创建成功", null);
        }
    }

    /** POST/GET。data = {list: [{id, name}]}：施工账号的路段 */
    static void parks(StandInServer.Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : db.parksOf(r.user)) {
            rows.add(new JSONObject().put("id", p.optString("id")).put("name", p.optString("name")));
        }
        r.ok(new JSONObject().put("list", StandInServer.array(rows)));
    }
}
