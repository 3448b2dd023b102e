// Stand-in for the user center behind the gateway (services usercenter-v4 and usercenter; part of
// the stand-in server, see StubServer): a device or guest login makes the device's user and gives
// it tokens, a social login makes the user of that social account, a token login (FastLogin) takes
// only a refresh token it gave, and the calls that carry uid and token take only a token it gave for
// that uid. Answers {"code": 0, "msg": ..., "data": {...}}; code 341 is a token it did not give.
// Captchas go to a phone or email outbox (sentTo); a valid one sets the password of the phone's
// account (or, by email, of the account named or the email's user); an email is bound, by a valid
// captcha, to a new user (EmailRegister) or the user of the token, from a device, and logs in with
// its user's password, and changed by the new email's captcha and the user's password; a social
// bind moves the social account (login type and social uid) to the token's user, who lists its
// login type once; a deletion pending on a device or social user is withdrawn by that device or
// social login. Accounts and emails come AES-encrypted (DataCrypto).
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class UserCenter {
    private static final int TOKEN_INVALID = 341;
    private static final int PARAM_MISSING = 100;
    private static final int NOT_UNREGISTERED = 390;
    private static final int PHONE_INVALID = 310;
    private static final int ACCOUNT_NOT_FOUND = 304;
    private static final int PASSWORD_WRONG = 307;
    private static final int CAPTCHA_WRONG = 404;
    private static final int CAPTCHA_NOT_SENT = 402;
    private static final int EMAIL_BOUND = 330;
    private static final int EMAIL_NOT_BOUND = 331;
    private static final byte[] CRYPTO_KEY = "dc-usercenter-v4".getBytes(java.nio.charset.StandardCharsets.UTF_8);
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> outbox = new ConcurrentHashMap<>();

    private final AtomicInteger nextUid = new AtomicInteger(10000001);
    private final Map<String, User> usersByAccount = new ConcurrentHashMap<>();
    private final Map<String, User> usersByRefreshToken = new ConcurrentHashMap<>();
    /** The device each email was bound from; its user is usersByAccount's "email:" entry. */
    private final Map<String, String> emailDevices = new ConcurrentHashMap<>();

    private static final class User {
        final String uid;
        final boolean tourist;
        final CopyOnWriteArrayList<String> bindings = new CopyOnWriteArrayList<>();
        volatile String token;
        volatile String refreshToken;
        volatile boolean unregistered;
        volatile String password;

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
            case "usercenter/client/AccountLogin":
                return passwordLogin(usersByAccount.get("phone:" + request.getString("account")), request);
            case "usercenter/client/EmailLogin":
                return passwordLogin(usersByAccount.get("email:" + decrypt(request.getString("email"))), request);
            case "usercenter/client/EmailRegister":
                String newEmail = decrypt(request.getString("email"));
                if (usersByAccount.containsKey("email:" + newEmail)) return failure(EMAIL_BOUND, "email is bound already");
                if (!checkCaptcha(newEmail, request.getString("captcha"))) return failure(CAPTCHA_WRONG, "wrong captcha");
                User registered = new User(String.valueOf(nextUid.getAndIncrement()), false);
                registered.password = request.getString("password");
                bindEmail(registered, newEmail, request);
                return loggedIn(registered);
            case "usercenter/client/EmailIsBind":
                JSONObject bound = new JSONObject(true);
                bound.put("is_bind", usersByAccount.containsKey("email:" + decrypt(request.getString("email"))));
                return success(bound);
            case "usercenter/client/EmailListByDevice":
                JSONArray emails = new JSONArray();
                emailDevices.forEach((email, device) -> {
                    if (device.equals(request.getString("device_id"))) emails.add(email);
                });
                JSONObject listed = new JSONObject(true);
                listed.put("list", emails);
                return success(listed);
            case "usercenter/dcsdk/RegisterAliPhone":
                return login("phone-token:", request.getString("phone_token"), false);
            case "usercenter/client/GeneratePhoneCaptcha":
                String phone = decrypt(request.getString("source"));
                return phone.matches("1\\d{10}") ? sendCaptcha(phone) : failure(PHONE_INVALID, "not a phone number");
            case "usercenter/client/GenerateWSYEmailCaptcha":
                String email = decrypt(request.getString("source"));
                return email.contains("@") ? sendCaptcha(email) : failure(CAPTCHA_NOT_SENT, "not an email address");
            case "usercenter/dcsdk/ResetPassword":
            case "usercenter/dcsdk/ForceResetPassword":
                String owner = request.containsKey("phone") ? request.getString("phone") : request.getString("account");
                if (!checkCaptcha(owner, request.getString("captcha"))) return failure(CAPTCHA_WRONG, "wrong captcha");
                return setPassword(usersByAccount.computeIfAbsent("phone:" + owner, account -> new User(String.valueOf(nextUid.getAndIncrement()), false)), request);
            case "usercenter/client/ResetPasswordByEmail":
                String mailbox = decrypt(request.getString("email"));
                if (!checkCaptcha(mailbox, request.getString("captcha"))) return failure(CAPTCHA_WRONG, "wrong captcha");
                User account = usersByAccount.get(request.containsKey("account") ? "phone:" + request.getString("account") : "email:" + mailbox);
                return account == null ? failure(ACCOUNT_NOT_FOUND, "no such account") : setPassword(account, request);
            case "usercenter/dcsdk/GetAccountLoginType":
                String name = decrypt(request.getString("account"));
                JSONObject found = new JSONObject(true);
                found.put("account_type", usersByAccount.containsKey("phone:" + name) ? "100" : usersByAccount.containsKey("device:" + name) ? "-2" : "");
                return success(found);
            case "usercenter/dcsdk/GameCancelCancellationByDevice":
                return withdrawDeletion(usersByAccount.get("device:" + request.getString("device_id")));
            case "usercenter/dcsdk/GameCancelCancellationBySocial":
                return withdrawDeletion(usersByAccount.get("social:" + request.getString("login_type_id") + ":" + request.getString("social_uid")));
            case "usercenter/client/VerifyToken":
            case "usercenter/client/UserInfo":
            case "usercenter/client/SocialBind":
            case "usercenter/client/SocialListThirdAccount":
            case "usercenter/client/Unregister":
            case "usercenter/client/RevokeUnregister":
            case "usercenter/client/EmailBind":
            case "usercenter/client/EmailCheckCaptcha":
            case "usercenter/client/EmailChange":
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
        data.put("longe_token", user.token);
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
                String loginType = request.getString("login_type_id");
                if (loginType == null || request.getString("social_uid") == null) return failure(PARAM_MISSING, "social account missing");
                User previous = usersByAccount.put("social:" + loginType + ":" + request.getString("social_uid"), user);
                if (previous != null && previous != user) previous.bindings.remove(loginType);
                user.bindings.addIfAbsent(loginType);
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
            case "usercenter/client/EmailBind":
                String email = decrypt(request.getString("email"));
                if (!checkCaptcha(email, request.getString("captcha"))) return failure(CAPTCHA_WRONG, "wrong captcha");
                if (bindEmail(user, email, request) != null) return failure(EMAIL_BOUND, "email is bound to another account");
                break;
            case "usercenter/client/EmailCheckCaptcha":
                String current = decrypt(request.getString("email"));
                if (usersByAccount.get("email:" + current) != user) return failure(EMAIL_NOT_BOUND, "email is not bound to this account");
                if (!checkCaptcha(current, request.getString("captcha"))) return failure(CAPTCHA_WRONG, "wrong captcha");
                break;
            case "usercenter/client/EmailChange":
                String old = decrypt(request.getString("old_email"));
                String next = decrypt(request.getString("new_email"));
                if (usersByAccount.get("email:" + old) != user) return failure(EMAIL_NOT_BOUND, "email is not bound to this account");
                if (!String.valueOf(request.getString("password")).equals(user.password)) return failure(PASSWORD_WRONG, "wrong password");
                if (!checkCaptcha(next, request.getString("captcha"))) return failure(CAPTCHA_WRONG, "wrong captcha");
                if (bindEmail(user, next, request) != null) return failure(EMAIL_BOUND, "email is bound to another account");
                usersByAccount.remove("email:" + old);
                emailDevices.remove(old);
                break;
            case "usercenter/client/VerifyToken":
                data.put("uid", user.uid);
                data.put("longe_token", user.token);
                data.put("refresh_token", user.refreshToken);
                data.put("can_play", true);
                break;
            default:
                data.put("uid", user.uid);
                data.put("is_tourist", user.tourist);
                data.put("unregistered", user.unregistered);
        }
        return success(data);
    }

    /** The captcha sent last to a phone or email address (what its owner would read), or null. */
    String sentTo(String address) {
        return outbox.get(address);
    }

    private JSONObject sendCaptcha(String address) {
        String captcha = String.format("%06d", new java.security.SecureRandom().nextInt(1_000_000));
        captchas.put(address, captcha);
        outbox.put(address, captcha);
        return success(new JSONObject());
    }

    /** A captcha counts once, for the address it was sent to. */
    private boolean checkCaptcha(String address, String captcha) {
        return address != null && captchas.remove(address, String.valueOf(captcha));
    }

    /** Binds email to user from the request's device; the user the email has already, if another. */
    private User bindEmail(User user, String email, JSONObject request) {
        User holder = usersByAccount.putIfAbsent("email:" + email, user);
        if (holder != null && holder != user) return holder;
        emailDevices.put(email, String.valueOf(request.getString("device_id")));
        return null;
    }

    private JSONObject passwordLogin(User user, JSONObject request) {
        if (user == null) return failure(ACCOUNT_NOT_FOUND, "no such account");
        return String.valueOf(request.getString("password")).equals(user.password) ? loggedIn(user) : failure(PASSWORD_WRONG, "wrong password");
    }

    private static JSONObject setPassword(User user, JSONObject request) {
        user.password = request.getString("new_password");
        JSONObject data = new JSONObject(true);
        data.put("uid", user.uid);
        return success(data);
    }

    private JSONObject withdrawDeletion(User user) {
        if (user == null) return failure(ACCOUNT_NOT_FOUND, "no such account");
        if (!user.unregistered) return failure(NOT_UNREGISTERED, "account is not unregistered");
        user.unregistered = false;
        return loggedIn(user);
    }

    /** DataCrypto's text: Base64 of a 16-byte IV and the AES/CBC/PKCS5 cipher text; "" when unreadable. */
    private static String decrypt(String text) {
        try {
            byte[] all = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CRYPTO_KEY, "AES"), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    static JSONObject success(JSONObject data) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", 0);
        answer.put("msg", "ok");
        answer.put("data", data);
        return answer;
    }

    static JSONObject failure(int code, String msg) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }
}
