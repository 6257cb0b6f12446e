/*
 * Stand-in for the game's web API (the real server is not rebuilt): written from what the app sends
 * and reads, state in memory, one JSON object on one line per answer. Mail is printed and kept in
 * the outbox. Start: ApiStandIn PORT [VERSION_CODE [VERSION_NAME]].
 */
package com.obnotix.thespacepanic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiStandIn {
    private static final long CODE_MILLIS = 10 * 60 * 1000L;

    private static final class Pilot {
        String username, email, token, code = "", request = "";
        boolean verified, welcomed;
        Integer stars;
        int best, badge;
        long codeAt;
        final Map<String, Integer> deviceDelta = new HashMap<>();
    }

    /** Refused: sent as that status with {"error": message}. */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    public final List<String> outbox = new CopyOnWriteArrayList<>();
    public final List<JSONObject> metrics = new CopyOnWriteArrayList<>();
    private final List<Pilot> pilots = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final int versionCode;
    private final String versionName;

    public ApiStandIn(int port, int versionCode, String versionName) throws IOException {
        this.versionCode = versionCode;
        this.versionName = versionName;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new ApiStandIn(port, args.length > 1 ? Integer.parseInt(args[1]) : BuildConfig.VERSION_CODE, args.length > 2 ? args[2] : "");
        System.out.println("API stand-in on http://127.0.0.1:" + port);
    }

    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            boolean post = exchange.getRequestMethod().equals("POST");
            JSONObject body = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            answer = answer(exchange.getRequestURI().getPath(), query, post, body, host).toString();
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}";
        } catch (Exception error) {
            status = 400;
            answer = "{\"error\":\"Petición no válida.\"}";
        }
        byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject answer(String path, Map<String, String> query, boolean post, JSONObject body, String host) throws Exception {
        switch (path) {
            case "/version.json": return new JSONObject().put("versionCode", versionCode).put("versionName", versionName);
            case "/api/register.php": return register(body, host);
            case "/api/activate.php": return activate(query.getOrDefault("token", ""));
            case "/api/profile.php": return post && query.containsKey("metrics") ? collect(body) : profile(query);
            case "/api/login.php": return login(body);
            case "/api/progress.php": return progress(body);
            case "/api/submit-score.php": return submitScore(body);
            case "/api/leaderboard.php": return leaderboard();
            default: throw new Refusal(404, "No existe.");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private void mail(String to, String subject, String text) {
        String mail = "To: " + to + "\nSubject: " + subject + "\n\n" + text;
        outbox.add(mail);
        System.out.println("---- mail ----\n" + mail + "\n--------------");
    }

    private Pilot find(String field, String value) {
        for (Pilot pilot : pilots)
            if (value.equals(field.equals("email") ? pilot.email : field.equals("token") ? pilot.token : pilot.username)) return pilot;
        return null;
    }

    private Pilot authorized(JSONObject body) throws Refusal {
        Pilot pilot = find("username", body.optString("username"));
        if (pilot == null || !pilot.token.equals(body.optString("token"))) throw new Refusal(403, "Sesión no válida. Vuelve a acceder.");
        return pilot;
    }

    private JSONObject register(JSONObject body, String host) throws Exception {
        String username = body.optString("username"), email = body.optString("email");
        if (username.isEmpty() || email.isEmpty()) throw new Refusal(400, "Faltan el usuario o el correo.");
        Pilot pilot = find("username", username);
        if (pilot == null && find("email", email) == null) {
            pilot = new Pilot();
            pilot.username = username; pilot.email = email; pilot.token = UUID.randomUUID().toString();
            pilots.add(pilot);
        } else if (pilot == null || pilot.verified || !pilot.email.equals(email)) {
            throw new Refusal(409, "El usuario o el correo ya pertenecen a otro piloto.");
        }
        mail(email, "Activa tu piloto " + username, "Abre este enlace para activar tu piloto:\n" + host + "/api/activate.php?token=" + pilot.token);
        return new JSONObject().put("ok", true).put("username", username).put("token", pilot.token).put("verified", false);
    }

    private JSONObject activate(String token) throws Exception {
        Pilot pilot = find("token", token);
        if (pilot == null) throw new Refusal(404, "Enlace de activación no válido.");
        pilot.verified = true;
        return new JSONObject().put("ok", true).put("username", pilot.username).put("verified", true);
    }

    private JSONObject profile(Map<String, String> query) throws Exception {
        Pilot pilot = authorized(new JSONObject(query));
        int welcome = pilot.verified && !pilot.welcomed ? 20 : 0;
        if (pilot.verified) pilot.welcomed = true;
        return new JSONObject().put("ok", true).put("verified", pilot.verified).put("welcome_stars", welcome);
    }

    private JSONObject collect(JSONObject event) throws Exception {
        metrics.add(event);
        System.out.println("metrics: " + metrics.size() + " events · last " + event.optString("event"));
        return new JSONObject().put("ok", true);
    }

    private JSONObject login(JSONObject body) throws Exception {
        Pilot pilot = find("email", body.optString("email"));
        if (pilot == null || !pilot.verified) throw new Refusal(404, "No hay ningún piloto activado con ese correo.");
        String code = body.optString("code");
        if (code.isEmpty()) {
            pilot.code = String.format("%08d", random.nextInt(100_000_000));
            pilot.request = UUID.randomUUID().toString();
            pilot.codeAt = System.currentTimeMillis();
            mail(pilot.email, "Tu código de acceso", "Código para recuperar a " + pilot.username + ": " + pilot.code);
            return new JSONObject().put("ok", true).put("message", "Hemos enviado un código a " + pilot.email + ".").put("request", pilot.request);
        }
        if (pilot.code.isEmpty() || !pilot.code.equals(code) || !pilot.request.equals(body.optString("request")))
            throw new Refusal(403, "Código incorrecto.");
        if (System.currentTimeMillis() - pilot.codeAt > CODE_MILLIS) throw new Refusal(403, "El código ha caducado. Pide otro.");
        pilot.code = "";
        pilot.deviceDelta.remove(body.optString("device"));
        return new JSONObject().put("ok", true).put("username", pilot.username).put("token", pilot.token)
                .put("stars", pilot.stars == null ? 0 : pilot.stars).put("badge", pilot.badge).put("best", pilot.best);
    }

    private JSONObject progress(JSONObject body) throws Exception {
        Pilot pilot = authorized(body);
        String device = body.optString("device");
        int delta = body.optInt("delta");
        if (pilot.stars == null) pilot.stars = body.optInt("initial_stars");
        pilot.stars += delta - pilot.deviceDelta.getOrDefault(device, 0);
        pilot.best = Math.max(pilot.best, body.optInt("best"));
        pilot.badge = Math.max(pilot.badge, body.optInt("badge"));
        if (body.optBoolean("logout")) pilot.deviceDelta.remove(device);
        else pilot.deviceDelta.put(device, delta);
        return new JSONObject().put("ok", true).put("stars", pilot.stars).put("badge", pilot.badge).put("best", pilot.best);
    }

    private JSONObject submitScore(JSONObject body) throws Exception {
        Pilot pilot = authorized(body);
        pilot.best = Math.max(pilot.best, body.optInt("score"));
        return new JSONObject().put("ok", true);
    }

    private JSONObject leaderboard() throws Exception {
        List<Pilot> ranked = new ArrayList<>();
        for (Pilot pilot : pilots) if (pilot.verified && pilot.best > 0) ranked.add(pilot);
        ranked.sort((a, b) -> Integer.compare(b.best, a.best));
        JSONArray entries = new JSONArray();
        for (Pilot pilot : ranked) entries.put(new JSONObject().put("username", pilot.username).put("score", pilot.best));
        return new JSONObject().put("ok", true).put("entries", entries);
    }
}
