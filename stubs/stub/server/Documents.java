// Stand-in for the SDK's document service (gateway service "dc-update", sdk/GetDocumentUrl; part of
// the stand-in server): the address of a game's agreement document (doc_type "privacy_policy" or
// "user_agreement") in a language, on the stand-in file host (FileHandler). Each document stands at
// version "1": a request that already holds it gets code 207 (nothing new), one without publisher,
// game or language an error code with its reason.
package stub.server;

import com.alibaba.fastjson.JSONObject;

final class Documents {
    private static final String VERSION = "1";

    private final String fileHost;

    /** fileHost: the file host's base URL, ending in "/". */
    Documents(String fileHost) {
        this.fileHost = fileHost;
    }

    JSONObject handle(String httpPath, JSONObject request) {
        if (!"sdk/GetDocumentUrl".equals(httpPath)) return null;
        JSONObject answer = new JSONObject(true);
        String type = request.getString("doc_type");
        String publisher = request.getString("publisher");
        String game = request.getString("game");
        String language = request.getString("language_code");
        if (!"privacy_policy".equals(type) && !"user_agreement".equals(type)) {
            answer.put("code", 404);
            answer.put("info", "no document of type " + type);
        } else if (isEmpty(publisher) || isEmpty(game) || isEmpty(language)) {
            answer.put("code", 400);
            answer.put("info", "publisher, game and language_code are needed");
        } else if (VERSION.equals(request.getString("version"))) {
            answer.put("code", 207);
            answer.put("info", "the document is unchanged");
        } else {
            JSONObject data = new JSONObject(true);
            data.put("content", fileHost + "files/" + publisher + "-" + game + "-" + type + "-" + language + ".html");
            data.put("new_version", VERSION);
            answer.put("code", 0);
            answer.put("info", "ok");
            answer.put("data", data);
        }
        return answer;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
