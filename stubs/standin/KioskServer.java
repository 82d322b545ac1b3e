/*
 * Runs two JDK HttpServers on localhost. The kiosk one sends every path to handle, which parses a
 * form body, dispatches on the path and changes mData and mAuth0Groups in place until reset
 * reloads the file. startAuth0 binds the port of domainUrl and answers refresh-token grants from
 * the auth0_users read once at start.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

// Stand-ins, on this machine, for two servers that can't be had: state in memory seeded from stubs/kiosk.json,
// every answer computed from it and the request.
// - The kiosk's own server: form POSTs naming the asking device (device_id).
// - Auth0's, a sign-in service not rebuilt (startAuth0): just POST /oauth/token with a refresh token of one
//   of "auth0_users"; the new, unsigned id token carries the user's user_metadata and app_metadata.
public class KioskServer {

    private static final Gson GSON = new Gson();
    private static final Map<String, String> OK = Map.of("status", "ok");

    private final String mDataFile;
    private JsonObject mData;
    private final Map<String, Set<String>> mAuth0Groups = new ConcurrentHashMap<>(); // device -> group ids
    private final HttpServer mServer;

    public KioskServer(String dataFile, int port) throws IOException {
        mDataFile = dataFile;
        reset();
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() { return "http://localhost:" + mServer.getAddress().getPort(); }
    public Map<String, Set<String>> auth0Groups() { return mAuth0Groups; }

    // Back to the seeded state.
    public void reset() throws IOException {
        mData = read(mDataFile);
        mAuth0Groups.clear();
    }

    public static void startAuth0(String domainUrl, String dataFile) throws IOException {
        JsonArray users = read(dataFile).getAsJsonArray("auth0_users");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", URI.create(domainUrl).getPort()), 0);
        // Only this path answers, and any other gets the JDK server's own 404, while Auth0 serves
        // many more endpoints; the body is read only as JSON, though Auth0's token endpoint also
        // takes form posts.
        server.createContext("/oauth/token", exchange -> {
            JsonObject request = GSON.fromJson(body(exchange), JsonObject.class);
            for (JsonElement user : users) {
                if (str(request, "grant_type").equals("refresh_token") && str(user, "refresh_token").equals(str(request, "refresh_token"))) {
                    long now = System.currentTimeMillis() / 1000;
                    JsonObject claims = user.getAsJsonObject().deepCopy();
                    claims.remove("refresh_token");
                    claims.add("https://keosk/user_metadata", claims.remove("user_metadata"));
                    claims.add("https://keosk/app_metadata", claims.remove("app_metadata"));
                    // Claims come only from the user's entry plus aud and exp; Auth0 always sets
                    // iss, sub and iat itself, but here they appear only if the entry holds them.
                    claims.addProperty("aud", str(request, "client_id"));
                    claims.addProperty("exp", now + 3600);
                    String idToken = base64("{\"alg\":\"none\"}") + "." + base64(claims.toString()) + "." + base64("unsigned");
                    send(exchange, 200, Map.of("access_token", UUID.randomUUID().toString(), "id_token", idToken,
                            "refresh_token", str(request, "refresh_token"), "token_type", "Bearer", "expires_in", 3600));
                    return;
                }
            }
            send(exchange, 403, Map.of("error", "invalid_grant", "error_description", "Unknown or invalid refresh token."));
        });
        server.start();
    }

    private static JsonObject read(String dataFile) throws IOException {
        try (FileReader reader = new FileReader(dataFile)) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String str(JsonElement object, String name) {
        return object.getAsJsonObject().get(name).getAsString();
    }

    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> error(String status, String message) {
        return Map.of("status", status, "message", message);
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(parts[0], URLDecoder.decode(parts[parts.length - 1], StandardCharsets.UTF_8));
        }
        String device = form.get("device_id");
        switch (exchange.getRequestURI().getPath()) {
            case "/pak/providers": send(exchange, 200, providers(device)); break;
            case "/pak/validate": send(exchange, 200, validate(device, form)); break;
            case "/pak/logout":
                for (JsonObject entry : codes(form.get("provider_id"))) {
                    if (device.equals(owner(entry))) {
                        entry.remove("device");
                    }
                }
                send(exchange, 200, OK);
                break;
            case "/auth0/validate": send(exchange, 200, validateAuth0(device, form.get("app_metadata"))); break;
            case "/auth0/logout": mAuth0Groups.remove(device); send(exchange, 200, OK); break;
            case "/groups": send(exchange, 200, mData.get("groups")); break;
            default: send(exchange, 404, error("error", "Unknown call"));
        }
    }

    // The code entries of one provider; a code's "device" is the device it is linked to.
    private List<JsonObject> codes(String providerId) {
        List<JsonObject> codes = new ArrayList<>();
        for (JsonElement provider : mData.getAsJsonArray("providers")) {
            if (str(provider, "providerId").equals(providerId)) {
                provider.getAsJsonObject().getAsJsonArray("codes").forEach(code -> codes.add(code.getAsJsonObject()));
            }
        }
        return codes;
    }

    private static String owner(JsonObject code) {
        return code.has("device") ? str(code, "device") : null;
    }

    private JsonArray providers(String device) {
        JsonArray providers = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("providers")) {
            JsonObject provider = element.getAsJsonObject().deepCopy();
            provider.remove("codes");
            provider.addProperty("activated", codes(str(provider, "providerId")).stream().anyMatch(code -> device.equals(owner(code))));
            providers.add(provider);
        }
        return providers;
    }

    private Map<String, String> validate(String device, Map<String, String> form) {
        if (form.get("code").isBlank()) {
            return error("error", "Please enter your code.");
        }
        for (JsonObject entry : codes(form.get("provider_id"))) {
            if (str(entry, "code").equals(form.get("code")) && (!entry.has("param") || str(entry, "param").equals(form.get("code_param")))) {
                if (owner(entry) != null && !device.equals(owner(entry)) && !"true".equals(form.get("reassign"))) {
                    return error("assigned", "This code is already in use. It is linked to another device; "
                            + "link it to this one and the other device loses it.");
                }
                entry.addProperty("device", device);
                return OK;
            }
        }
        return error("error", "The code is not valid.");
    }

    private Map<String, String> validateAuth0(String device, String appMetadata) {
        Set<String> groups = new HashSet<>();
        for (JsonElement subscription : GSON.fromJson(appMetadata, JsonObject.class).getAsJsonArray("subscriptions")) {
            for (JsonElement group : mData.getAsJsonArray("groups")) {
                if (str(group, "external_id").equals(str(subscription, "gid"))) {
                    groups.add(str(subscription, "gid"));
                }
            }
        }
        if (groups.isEmpty()) {
            return error("error", "No subscription of this kiosk was found.");
        }
        mAuth0Groups.put(device, groups);
        return OK;
    }
}
