// 替身后台（stand-in backend）的一部分：登录、当前用户、退出（/api/oauth/*）。
package standin;

import static standin.StandInServer.db;
import static standin.StandInServer.route;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

class LoginHandlers {
    static void register() {
        route("/api/oauth/Login", LoginHandlers::login);
        route("/api/oauth/CurrentUser", LoginHandlers::currentUser);
        route("/api/oauth/Logout", LoginHandlers::logout);
    }

    /**
     * POST 表单 username、password（明文密码的小写十六进制 MD5）、client_id、client_secret、scope、grant_type。
     * 成功：data = {token}；失败：code "400"，msg "用户名或密码错误"。登录即视为未签到（与应用一致）。
     */
    static void login(StandInServer.Req r) throws Exception {
        JSONObject user = Store.find(db.users, "account", r.p("username"));
        String password = user == null ? "" : user.optString("password");
        if (password.isEmpty() || !md5(password).equals(r.p("password").toLowerCase())) {
            r.fail("用户名或密码错误");
            return;
        }
        user.put("clockIn", false);
        r.ok("登录成功", new JSONObject().put("token", db.login(user)));
    }

    /**
     * GET。data = {userInfo: {id, realName, userType, isAdmin, dispatch}}；
     * userType：1 巡检、2 超级管理员、3 商户、4 施工（应用 AccountType 的序号）。
     */
    static void currentUser(StandInServer.Req r) throws Exception {
        JSONObject u = r.user;
        JSONObject info = new JSONObject()
                .put("id", u.optString("id"))
                .put("realName", u.optString("realName"))
                .put("userType", u.optInt("userType"))
                .put("isAdmin", u.optBoolean("isAdmin"))
                .put("dispatch", u.optBoolean("dispatch"));
        r.ok(new JSONObject().put("userInfo", info));
    }

    /** GET。作废令牌，并记为签出。 */
    static void logout(StandInServer.Req r) throws Exception {
        db.tokens.remove(r.ex.getRequestHeaders().getFirst("Authorization"));
        r.user.put("clockIn", false);
        r.ok("退出成功", null);
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
