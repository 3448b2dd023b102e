// Stand-in for the user center behind the gateway (service usercenter-v4; part of the stand-in
// server, see StubServer): a device or guest login makes the device's user and gives it tokens, a
// social login makes the user of that social account, a token login (FastLogin) takes only a
// refresh token it gave, and the calls that carry uid and token take only a token it gave for
// that uid. Answers {"code": 0, "msg": ..., "data": {...}}; code 341 is a token it did not give.
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class UserCenter {
    private static final int TOKEN_INVALID = 341;
    private static final int PARAM_MISSING = 100;
    private static final int NOT_UNREGISTERED = 390;

    private final AtomicInteger nextUid = new AtomicInteger(10000001);
    private final Map<String, User> usersByAccount = new ConcurrentHashMap<>();
    private final Map<String, User> usersByRefreshToken = new ConcurrentHashMap<>();

    private static final class User {
        final String uid;
        final boolean tourist;
        final List<String> bindings = new CopyOnWriteArrayList<>();
        volatile String token;
        volatile String refreshToken;
        volatile boolean unregistered;

        User(String uid, boolean tourist) {
            this.uid = uid;
            this.tourist = tourist;
        }
    }

    /**
     * The answer to httpPath, or null for a path the user center does not have.
     */
    JSONObject handle(String httpPath, JSONObject request) {
        switch (httpPath) {
            case "usercenter/client/LoginDevice":
            case "usercenter/client/RegisterTourist":
                return login("device:", request.getString("device_id"), true);
            case "usercenter/client/SocialLogin":
            case "usercenter/client/ThirdLogin":
                String type = request.getString("login_type_id");
                return login("social:" + type + ":", request.getString("social_uid"), false);
            case "usercenter/client/FastLogin":
                User known = usersByRefreshToken.get(String.valueOf(request.getString("refresh_token")));
                return known == null ? failure(TOKEN_INVALID, "refresh token not given here") : loggedIn(known);
            case "usercenter/client/UserInfo":
            case "usercenter/client/SocialBind":
            case "usercenter/client/SocialListThirdAccount":
            case "usercenter/client/Unregister":
            case "usercenter/client/RevokeUnregister":
                return withUser(httpPath, request);
            default:
                return null;
        }
    }

    private JSONObject login(String kind, String id, boolean tourist) {
        if (id == null || id.isEmpty()) return failure(PARAM_MISSING, kind + " id missing");
        User user = usersByAccount.computeIfAbsent(kind + id, account -> new User(String.valueOf(nextUid.getAndIncrement()), tourist));
        return loggedIn(user);
    }

    /**
     * Gives the user new tokens; the old ones no longer count.
     */
    private JSONObject loggedIn(User user) {
        if (user.refreshToken != null) usersByRefreshToken.remove(user.refreshToken);
        user.token = UUID.randomUUID().toString();
        user.refreshToken = UUID.randomUUID().toString();
        usersByRefreshToken.put(user.refreshToken, user);
        JSONObject data = new JSONObject(true);
        data.put("uid", user.uid);
        data.put("token", user.token);
        data.put("refresh_token", user.refreshToken);
        data.put("is_tourist", user.tourist);
        data.put("unregistered", user.unregistered);
        return success(data);
    }

    private JSONObject withUser(String httpPath, JSONObject request) {
        User user = null;
        for (User each : usersByAccount.values()) {
            if (each.uid.equals(request.getString("uid")) && each.token != null && each.token.equals(request.getString("token"))) user = each;
        }
        if (user == null) return failure(TOKEN_INVALID, "token not given here for this uid");
        JSONObject data = new JSONObject(true);
        switch (httpPath) {
            case "usercenter/client/SocialBind":
                if (request.getString("binding_id") == null) return failure(PARAM_MISSING, "binding_id missing");
                user.bindings.add(request.getString("binding_id"));
                break;
            case "usercenter/client/SocialListThirdAccount":
                data.put("list", new JSONArray(new java.util.ArrayList<>(user.bindings)));
                break;
            case "usercenter/client/Unregister":
                user.unregistered = true;
                break;
            case "usercenter/client/RevokeUnregister":
                if (!user.unregistered) return failure(NOT_UNREGISTERED, "account is not unregistered");
                user.unregistered = false;
                break;
            default:
                data.put("uid", user.uid);
                data.put("is_tourist", user.tourist);
                data.put("unregistered", user.unregistered);
        }
        return success(data);
    }

    private static JSONObject success(JSONObject data) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", 0);
        answer.put("msg", "ok");
        answer.put("data", data);
        return answer;
    }

    private static JSONObject failure(int code, String msg) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }
}
