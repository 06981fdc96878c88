// 替身后台（stand-in backend）的一部分：商户客户端（/apimerchant-app/merchantApp/*）。
package standin;

import static standin.StandInServer.db;
import static standin.StandInServer.route;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class MerchantHandlers {
    static void register() {
        route("/apimerchant-app/merchantApp/getUser", MerchantHandlers::profile);
        route("/apimerchant-app/merchantApp/loginOut", LoginHandlers::logout);   // 与 /api/oauth/Logout 相同：作废令牌
    }

    /** POST/GET。data = {account, realName, phone, parkName（所属路段，多个以“、”分隔）} */
    static void profile(StandInServer.Req r) throws Exception {
        List<String> parks = new ArrayList<>();
        for (JSONObject p : db.parksOf(r.user)) parks.add(p.optString("name"));
        r.ok(new JSONObject().put("account", r.user.optString("account"))
                .put("realName", r.user.optString("realName")).put("phone", r.user.optString("phone"))
                .put("parkName", String.join("、", parks)));
    }
}
