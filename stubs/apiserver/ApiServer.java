// Stand-in for the app's API server (the PHP endpoints ApiService names), in memory, on 127.0.0.1:
// keeps the users, reads the parameters from the query or a form body, and answers each endpoint
// with {"status":"1"|"0","error_msg":...[,"data":[...]]}.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

    static class User {
        String id, name, email, password, country, device_id;
    }

    private final List<User> users = new ArrayList<>();
    private HttpServer server;

    public static ApiServer start(int port) throws IOException {
        ApiServer api = new ApiServer();
        api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api.server.createContext("/", api::handle);
        api.server.start();
        return api;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // GET parameters come in the query ("forgot.php?&email=...", so it may start with '&'),
        // POST ones in a form-encoded body; both are read alike
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        raw = (raw == null ? "" : raw) + "&"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body = answer(path.substring(path.lastIndexOf('/') + 1), query).toString()
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String endpoint, Map<String, String> query) {
        String email = query.getOrDefault("email", "");
        User user = null, owner = null;
        for (User u : users) {
            if (u.id.equals(query.get("user_id"))) {
                user = u;
            }
            if (u.email.equals(email)) {
                owner = u;
            }
        }
        switch (endpoint) {
            case "register.php":
                if (owner != null) {
                    return reply("0", "Email already registered", null);
                }
                user = new User();
                user.id = String.valueOf(users.size() + 1);
                user.name = query.getOrDefault("name", "");
                user.email = email;
                user.password = query.getOrDefault("password", "");
                user.country = query.getOrDefault("country", "");
                users.add(user);
                return reply("1", "Registered successfully", null);
            case "login.php":
                if (owner == null || !owner.password.equals(query.get("password"))) {
                    return reply("0", "Invalid email or password", null);
                }
                owner.device_id = query.get("device_id");
                JsonObject login = profile(owner);
                login.addProperty("id", owner.id);
                return reply("1", "Logged in", login);
            case "forgot.php":
                return owner == null ? reply("0", "Email is not registered", null)
                        : reply("1", "Your password is sent to your email", null);
        }
        if (user == null) {
            return reply("0", "User not found", null);
        }
        switch (endpoint) {
            case "view_profile.php":
                return reply("1", "Profile found", profile(user));
            case "change_password.php":
                if (!user.password.equals(query.get("old_password"))) {
                    return reply("0", "Old password is wrong", null);
                }
                user.password = query.getOrDefault("password", "");
                return reply("1", "Password updated", null);
            case "update_profile.php":
                if (owner != null && owner != user) {
                    return reply("0", "Email already registered", null);
                }
                user.name = query.getOrDefault("name", "");
                user.email = email;
                user.country = query.getOrDefault("country", "");
                return reply("1", "Profile updated", null);
            case "notification.php":
                user.device_id = query.get("device_id");
                return reply("1", "Device id saved", null);
        }
        return reply("0", "Unknown request", null);
    }

    private static JsonObject profile(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("name", user.name);
        data.addProperty("email", user.email);
        data.addProperty("country", user.country);
        return data;
    }

    private static JsonObject reply(String status, String error_msg, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("error_msg", error_msg);
        if (data != null) {
            JsonArray array = new JsonArray();
            array.add(data);
            reply.add("data", array);
        }
        return reply;
    }
}
