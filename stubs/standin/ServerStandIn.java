/*
 * Stand-in for the app's server behind Constants.URL, which cannot be had here. It keeps accounts
 * in memory, checks tags against a products data file that maps tag ids (Utils.toHex of the id)
 * to a product's image and video paths, keeps each tag's time and check count, and serves the
 * media files that the data file names, from the data file's folder.
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.ServerStandIn -Dexec.args="PORT DATA_FILE"
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServerStandIn {
    private final HttpServer mServer;
    private final Path mFolder;
    private final JsonObject mProducts;
    private final Map<String, JsonObject> mAccounts = new HashMap<>();
    private final Map<String, String> mTimes = new HashMap<>();
    private final Map<String, Integer> mCounts = new HashMap<>();
    private final Map<String, String> mFirstChecks = new HashMap<>();

    public ServerStandIn(int port, Path dataFile) throws IOException {
        mFolder = dataFile.toAbsolutePath().getParent();
        mProducts = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        ServerStandIn server = new ServerStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Listening on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET")) {
            Path file = mFolder.resolve(path.substring(1)).normalize();
            if (isMedia(path) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer;
        switch (path) {
            case "/register/account": answer = register(request); break;
            case "/login/account": answer = login(request); break;
            case "/register/request": answer = check(request); break;
            default: send(exchange, 404, "text/plain", new byte[0]); return;
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject register(JsonObject request) {
        String email = text(request, "email");
        boolean valid = !email.isEmpty() && !mAccounts.containsKey(email)
                && !text(request, "firstName").isEmpty() && !text(request, "lastName").isEmpty()
                && !text(request, "password").isEmpty();
        if (valid) {
            mAccounts.put(email, request);
        }
        return status(valid);
    }

    private JsonObject login(JsonObject request) {
        JsonObject account = mAccounts.get(text(request, "login"));
        return status(account != null && text(account, "password").equals(text(request, "password")));
    }

    private JsonObject check(JsonObject request) {
        String id = text(request, "id");
        JsonObject answer = new JsonObject();
        if (!mProducts.has(id)) {
            answer.addProperty("not_found", "No product has the tag " + id);
            return answer;
        }
        String stored = mTimes.get(id);
        if (stored != null && !stored.equals(decode(text(request, "oldtime")))) {
            answer.addProperty("error", "The tag's time is not the one last written to it");
            return answer;
        }
        String newTime = text(request, "newtime");
        if (newTime.equals("null")) {
            return answer;
        }
        mTimes.put(id, decode(newTime));
        int count = mCounts.merge(id, 1, Integer::sum);
        String firstCheck = mFirstChecks.computeIfAbsent(id,
                key -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JsonObject product = mProducts.getAsJsonObject(id);
        answer.addProperty("image", product.get("image").toString());
        answer.addProperty("video", product.get("video").toString());
        answer.addProperty("openedText", "该产品已验证 " + count + " 次");
        answer.addProperty("openedDate", "首次验证：" + firstCheck);
        return answer;
    }

    private boolean isMedia(String path) {
        for (Map.Entry<String, JsonElement> product : mProducts.entrySet()) {
            JsonObject media = product.getValue().getAsJsonObject();
            for (String kind : new String[]{"image", "video"}) {
                for (JsonElement named : media.getAsJsonArray(kind)) {
                    if (named.getAsString().equals(path)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject status(boolean ok) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", ok ? "1" : "0");
        return answer;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
