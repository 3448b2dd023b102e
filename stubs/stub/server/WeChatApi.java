// Stand-in for WeChat's open API, https://api.weixin.qq.com (part of the stand-in server, see
// StubServer; reached through the hosts-file setting): /sns/oauth2/access_token trades an auth code
// the WeChat stand-in made ("appId:state", URL-safe Base64) for an access token of the app's user,
// once, and only with the app's id and secret (section "plugin_lp_wechat" of the config).
// /sns/userinfo gives the profile of a token it gave.
package stub.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class WeChatApi implements HttpHandler {
    private final String appId;
    private final String appSecret;
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> openIdsByToken = new ConcurrentHashMap<>();

    WeChatApi(JSONObject section) {
        appId = section.getString("app_id");
        appSecret = section.getString("app_secret");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        JSONObject answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/sns/oauth2/access_token":
                answer = accessToken(query);
                break;
            case "/sns/userinfo":
                answer = userInfo(query);
                break;
            default:
                answer = error(404, "no such api");
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject accessToken(Map<String, String> query) {
        if (!"authorization_code".equals(query.get("grant_type"))) return error(40002, "invalid grant_type");
        if (!appId.equals(query.get("appid"))) return error(40013, "invalid appid");
        if (!appSecret.equals(query.get("secret"))) return error(40125, "invalid appsecret");
        String code = query.get("code");
        String plain;
        try {
            plain = new String(Base64.getUrlDecoder().decode(code == null ? "" : code), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return error(40029, "invalid code");
        }
        if (!plain.startsWith(appId + ":") || !usedCodes.add(code)) return error(40029, "invalid code");
        String openId = "o" + UUID.nameUUIDFromBytes(("openid:" + appId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String token = UUID.randomUUID().toString().replace("-", "");
        openIdsByToken.put(token, openId);
        JSONObject answer = new JSONObject(true);
        answer.put("access_token", token);
        answer.put("expires_in", 7200);
        answer.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        answer.put("openid", openId);
        answer.put("scope", "snsapi_userinfo");
        return answer;
    }

    private JSONObject userInfo(Map<String, String> query) {
        String openId = openIdsByToken.get(String.valueOf(query.get("access_token")));
        if (openId == null || !openId.equals(query.get("openid"))) return error(40001, "invalid credential");
        JSONObject answer = new JSONObject(true);
        answer.put("openid", openId);
        answer.put("nickname", "wx_" + openId.substring(1, 9));
        return answer;
    }

    private static JSONObject error(int code, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("errmsg", message);
        return answer;
    }
}
