// 替身后台（stand-in backend）的一部分：HTTP 收发、路由、参数解析（查询串、表单、multipart）、令牌检查、JSON 回复、图片与文件服务。
// 启动：java -cp <测试类路径> standin.StandInServer <端口> [种子文件]，只监听 127.0.0.1，数据全在内存里。
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    /** 一个接口的处理：读 Req 的参数，用 Req 的 ok/fail/png 回复 */
    interface Handler {
        void handle(Req r) throws Exception;
    }

    static Store db;
    private static final Map<String, Handler> ROUTES = new HashMap<>();
    private static final Map<String, Handler> PREFIX_ROUTES = new LinkedHashMap<>();   // 路径里带参数的接口

    static void route(String path, Handler h) {
        ROUTES.put(path, h);
    }

    static void prefixRoute(String prefix, Handler h) {
        PREFIX_ROUTES.put(prefix, h);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        String seedFile = args.length > 1 ? args[1] : "stubs/server/seed.json";
        db = new Store(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8), "http://127.0.0.1:" + port);
        LoginHandlers.register();
        ParkHandlers.register();
        OrderHandlers.register();
        PayHandlers.register();
        MineHandlers.register();
        MerchantHandlers.register();
        ConstructionHandlers.register();
        MqSetup.declareQueues(db);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInServer::dispatch);
        server.start();   // 默认执行器只有一个线程：请求依次处理，状态无需加锁
        System.out.println("StandInServer listening on " + port);
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {   // 上传的照片，图片加载不带令牌
                byte[] data = db.files.get(path.substring(7));
                if (data == null) r.send(404, "text/plain", "not found".getBytes());
                else r.send(200, path.endsWith(".png") ? "image/png" : "image/jpeg", data);
                return;
            }
            Handler h = ROUTES.get(path);
            for (Map.Entry<String, Handler> e : PREFIX_ROUTES.entrySet()) {
                if (h == null && path.startsWith(e.getKey())) {
                    h = e.getValue();
                    r.pathArgs = path.substring(e.getKey().length()).split("/");
                }
            }
            if (h == null) {
                r.json(404, "404", "接口不存在：" + path, null);
                return;
            }
            r.parseParams();
            if (!path.equals("/api/oauth/Login")) {
                r.user = db.userByToken(ex.getRequestHeaders().getFirst("Authorization"));
                if (r.user == null) {
                    r.fail("600", "登录已过期，请重新登录");
                    return;
                }
            }
            h.handle(r);
            if (!r.sent) r.ok(null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (!r.sent) r.json(500, "500", "服务器内部错误：" + e, null);
            } catch (Exception ignored) {
            }
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code);
            ex.close();
        }
    }

    /** 一个上传的文件 */
    static class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** 一次请求：参数来自查询串、表单体或 multipart 体；user 是令牌对应的账号 */
    static class Req {
        final HttpExchange ex;
        final Map<String, String> params = new HashMap<>();
        final Map<String, List<Part>> files = new HashMap<>();
        String[] pathArgs = new String[0];
        JSONObject user;
        boolean sent;
        String code = "-";

        Req(HttpExchange ex) {
            this.ex = ex;
        }

        /** 参数值（去掉首尾空白），没有时为 "" */
        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        List<Part> files(String name) {
            List<Part> list = files.get(name);
            return list == null ? new ArrayList<>() : list;
        }

        String pathArg(int index) {
            return index < pathArgs.length ? pathArgs[index] : "";
        }

        String userId() {
            return user.optString("id");
        }

        void parseParams() throws Exception {
            decodeForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || body.length == 0) return;
            if (type.startsWith("multipart/form-data")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (m.find()) parseMultipart(body, m.group(1));
            } else if (type.contains("json")) {
                JSONObject o = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    params.put(k, o.optString(k));
                }
            } else {
                decodeForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void decodeForm(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
                start += 2;   // 分隔行后的 CRLF
                int next = indexOf(body, delimiter, start);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headerEnd < 0 || headerEnd > next) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                String name = attr(headers, "[;\\s]name=\"([^\"]*)\"");
                String fileName = attr(headers, "filename=\"([^\"]*)\"");
                if (fileName != null) files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(fileName, content));
                else if (name != null) params.put(name, new String(content, StandardCharsets.UTF_8));
                pos = next;
            }
        }

        private static String attr(String headers, String regex) {
            Matcher m = Pattern.compile(regex).matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] target, int from) {
            outer:
            for (int i = from; i <= data.length - target.length; i++) {
                for (int j = 0; j < target.length; j++) if (data[i + j] != target[j]) continue outer;
                return i;
            }
            return -1;
        }

        // ---------- 回复 ----------
        void send(int status, String contentType, byte[] data) throws IOException {
            sent = true;
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }

        void json(int status, String code, String msg, Object data) throws Exception {
            this.code = code;
            JSONObject reply = new JSONObject();
            reply.put("code", code);
            reply.put("msg", msg);
            reply.put("data", data == null ? JSONObject.NULL : data);
            send(status, "application/json;charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }

        void ok(Object data) throws Exception {
            json(200, "200", "操作成功", data);
        }

        void ok(String msg, Object data) throws Exception {
            json(200, "200", msg, data);
        }

        void fail(String msg) throws Exception {
            json(200, "400", msg, null);
        }

        void fail(String code, String msg) throws Exception {
            json(200, code, msg, null);
        }

        /** 回复一张二维码 PNG */
        void qr(String text) throws Exception {
            code = "200(png)";
            send(200, "image/png", qrPng(text));
        }
    }

    // ---------- 小工具 ----------
    static byte[] qrPng(String text) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, hints);
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 分页：page 从 1 起，pageSize 默认 20；回复 {list} */
    static JSONObject page(Req r, List<JSONObject> all, String pageKey, String sizeKey) throws Exception {
        int page = Math.max(1, parseInt(r.p(pageKey), 1));
        int size = Math.max(1, parseInt(r.p(sizeKey), 20));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) list.put(all.get(i));
        return new JSONObject().put("list", list);
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static JSONArray array(List<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }
}
