// Stand-in for the game gateway's push service (part of the stand-in server, see StubServer): the
// acts the push connector sends over a long link (TCP or WebSocket) with Gw-Plugin "push" or
// "push-close": ActId 30000 connects the link (answered by a pushed {"code":0,"info":{"ActId":30000}}
// once Jwt and AppKey are given), 30003/30006 add/remove its ConnLabel labels, push-close drops it.
// push(label, info) sends a message to every connected link (with that label, if one is named).
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dianchu.chaosgateway.MessageProtos;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Push {
    /** A long link the server can write a message to. */
    interface Link {
        void send(byte[] message) throws IOException;
    }

    private final Map<Link, Set<String>> connected = new ConcurrentHashMap<>();
    private final AtomicInteger reCodes = new AtomicInteger();

    JSONObject handle(Gateway.Call call, JSONObject request) {
        if (call.link == null) return null;
        if ("push-close".equals(call.headers.get("gw-plugin"))) {
            connected.remove(call.link);
            return result(0, "closed");
        }
        switch (request.getIntValue("ActId")) {
            case 30000:
                boolean ok = !isEmpty(request.getString("Jwt")) && !isEmpty(request.getString("AppKey"));
                if (ok) connected.put(call.link, ConcurrentHashMap.newKeySet());
                JSONObject info = new JSONObject();
                info.put("ActId", 30000);
                send(call.link, ok ? 0 : 1, info);
                return result(ok ? 0 : 1, ok ? "connected" : "Jwt or AppKey missing");
            case 30003:
            case 30006:
                Set<String> labels = connected.get(call.link);
                if (labels == null) return result(1, "not connected");
                for (Object label : request.getJSONArray("ConnLabel")) {
                    if (request.getIntValue("ActId") == 30003) labels.add(String.valueOf(label)); else labels.remove(String.valueOf(label));
                }
                return result(0, "ok");
            default:
                return null;
        }
    }

    /** Pushes info to each connected link (holding label, unless null); gives how many. */
    int push(String label, String info) {
        int sent = 0;
        for (Map.Entry<Link, Set<String>> link : connected.entrySet()) {
            if (label == null || link.getValue().contains(label)) {
                if (send(link.getKey(), 0, JSON.parseObject(info))) sent++;
            }
        }
        return sent;
    }

    private boolean send(Link link, int code, JSONObject info) {
        JSONObject body = new JSONObject(true);
        body.put("code", code);
        body.put("info", info);
        body.put("ReCode", "rc-" + reCodes.incrementAndGet());
        byte[] message = MessageProtos.Message.newBuilder().setIsOneway(true).putMetadata("Gw-Code", "1")
                .setBody(ByteString.copyFrom(body.toJSONString().getBytes(StandardCharsets.UTF_8))).build().toByteArray();
        try {
            link.send(message);
            return true;
        } catch (IOException e) {
            connected.remove(link);
            return false;
        }
    }

    private static JSONObject result(int code, String msg) {
        JSONObject result = new JSONObject(true);
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
