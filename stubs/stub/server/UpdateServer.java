// Stand-in for the update server behind the gateway (service dc-update; part of the stand-in
// server, see StubServer): sdk/GetDocumentUrl answers where the asked document (doc_type, in
// language_code, of version, for publisher and game) lies on this server.
package stub.server;

import com.alibaba.fastjson.JSONObject;

final class UpdateServer {
    private final int httpsPort;

    UpdateServer(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    /** The answer to httpPath, or null for a path the update server does not have. */
    JSONObject handle(String httpPath, JSONObject request) {
        if (!"sdk/GetDocumentUrl".equals(httpPath)) return null;
        JSONObject answer = new JSONObject(true);
        String type = request.getString("doc_type");
        String language = request.getString("language_code");
        if (type == null || language == null) {
            answer.put("code", 100);
            answer.put("msg", "doc_type or language_code missing");
            return answer;
        }
        JSONObject data = new JSONObject(true);
        data.put("url", "https://127.0.0.1:" + httpsPort + "/docs/" + request.getString("publisher") + "/"
                + request.getString("game") + "/" + type + "-" + language + "-" + request.getString("version") + ".html");
        answer.put("code", 0);
        answer.put("msg", "ok");
        answer.put("data", data);
        return answer;
    }
}
