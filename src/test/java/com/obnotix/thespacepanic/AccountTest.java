/*
 * Tests account registration with mailed activation, code login, star sync, logout, ranking
 * submission, the update check and usage statistics against a local HTTP API. Each test drives the
 * app with AppDriver commands and then polls with until. It waits on server state (outbox mails,
 * metrics events, leaderboard JSON) or on saved preferences. The API object is static and built
 * lazily in startApi. Any test that stops it restarts it in a finally block, so later tests in the
 * same JVM still have a server. Every test instance makes a fresh random pilot name and email, so
 * mails and ranking rows left by earlier tests never match.
 */
package com.obnotix.thespacepanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The pilot, ranking, update and statistics features against the web API stand-in, started once per test JVM. */
public class AccountTest extends AppDriver {
    /**
     * Base URL of the local server. Its port is handed to the API object, and call builds endpoint
     * URLs by appending paths to it.
     */
    private static final String SERVER = System.getProperty("thespacepanic.server");
    /**
     * Static, so one API serves every test in the JVM. A null value means stopped, and the next
     * startApi builds a new one.
     */
    private static ApiStandIn api;
    /**
     * "P" plus eight uppercase hex characters, e.g. "P3F2A9C1D". The email below uses the
     * lowercased form, so mail lookups and ranking rows belong to this test alone.
     */
    private final String name = "P" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    private final String email = name.toLowerCase() + "@example.com";
    private String token;

    /**
     * Runs before each test but only builds an API when none exists. The finally blocks also call
     * it to bring the server back after stopApi.
     */
    @Before public void startApi() throws Exception {
        if (api == null) api = new ApiStandIn(new URL(SERVER).getPort(), 39, "1.2.35");
    }

    /**
     * Clearing the field lets startApi build a new object. Later reads of outbox and metrics then
     * see only what the new one records.
     */
    private static void stopApi() {
        api.stop();
        api = null;
    }

    /** Opens a URL as curl would, posting the body when there is one. */
    private static JSONObject call(String url, String body) throws Exception {
        // A body turns on output, which HttpURLConnection sends as a POST; without one the request
        // is a GET. The whole response is read and parsed as one JSON object.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            // try-with-resources closes the stream, so the body is fully written before
            // getInputStream asks for the response.
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Walks the outbox from the newest mail back and returns group 1 of the pattern from the first
     * mail addressed to this pilot that matches. After a resend, the newer link or code therefore
     * wins. Throws AssertionError when nothing matches.
     */
    private String lastMail(String pattern) {
        List<String> outbox = api.outbox;
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Matcher found = Pattern.compile(pattern).matcher(outbox.get(i));
            if (outbox.get(i).startsWith("To: " + email) && found.find()) return found.group(1);
        }
        throw new AssertionError("no mail for " + email);
    }

    /**
     * Counts mails whose text begins with the To: header for that address.
     */
    private long mailsTo(String to) { return api.outbox.stream().filter(mail -> mail.startsWith("To: " + to)).count(); }

    /** Registers from the pilot form after the notice, opens the mailed link and resumes. */
    private void verifiedPilot() throws Exception {
        // Ends with a verified pilot, its token held in the token field, and no progress sync
        // running. Later calls to serverStars need that token.
        phone.start();
        run("check 1", "check 2", "check 3", "press positive", "type 1 " + name, "type 2 " + email, "press positive");
        until("the pending pilot", 5000, () -> !prefs().getString("pending_token", "").isEmpty());
        // Opens the activation link straight over HTTP; the regex takes the first non-space run
        // that contains "activate".
        call(lastMail("(http\\S+activate\\S+)"), null);
        // The tests expect verification to show up only after the activity pauses and resumes.
        run("pause", "resume");
        until("the verified pilot", 5000, () -> prefs().getBoolean("account_verified", false));
        token = prefs().getString("account_token", "");
        // Waiting for progressBusy to clear lets the first sync finish, so tests that change stars
        // start from the synced count.
        until("the first sync", 5000, () -> !(boolean) game("progressBusy"));
    }

    /** JUGAR, then three lives lost to the oxygen clock with that score. */
    private void finishRun(int score) throws Exception {
        // JUGAR from HOME. The score is then forced, and each pass sets levelStart to 0 so the
        // oxygen clock reads as spent and the 50 ms wait costs one life. Three lives lost end on
        // GAME_OVER.
        run("tap 540 1055");
        setGame("score", score);
        for (int i = 0; i < 3; i++) { setGame("levelStart", 0L); run("wait 50"); }
    }

    /** The pilot's stars on the server, read by a sync of another device that adds nothing. */
    private int serverStars() {
        // Sends delta 0 under the separate device id "probe", so the server's count is read
        // without changing it. Failures become AssertionError because until's BooleanSupplier
        // cannot throw checked exceptions.
        try {
            return call(SERVER + "/api/progress.php", new JSONObject().put("username", name).put("token", token)
                    .put("device", "probe").put("delta", 0).toString()).getInt("stars");
        } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void registerResendAndActivateOnResume() throws Exception {
        phone.start();
        run("check 1", "check 2", "check 3", "press positive");
        // Waits for the start's update check to report before the form is filled.
        until("the update check", 5000, () -> (boolean) game("updateAvailable"));
        // The name "no" is refused with a notice. The tap at 540 1385 below reopens the pilot
        // form.
        run("type 1 no", "type 2 " + email, "press positive");
        assertEquals("REVISA USUARIO Y CORREO", game("notice"));
        run("tap 540 1385", "type 1 " + name.toLowerCase(), "type 2 " + email, "press positive");
        // The lowercase name comes back uppercased in pending_name.
        until("the pending pilot", 5000, () -> name.equals(prefs().getString("pending_name", "")));
        assertEquals(1, mailsTo(email));
        // The reopened form keeps the pending name, and pressing positive asks for a second mail.
        assertTrue(run("tap 540 1385", "dialog").contains("field 1: " + name));
        run("press positive");
        until("a second activation mail", 5000, () -> mailsTo(email) == 2);
        // A resume before the link is opened must leave the pilot unverified.
        run("pause", "resume", "wait 500");
        assertFalse(prefs().getBoolean("account_verified", false));
        call(lastMail("(http\\S+activate\\S+)"), null);
        run("pause", "resume");
        until("the verified pilot", 5000, () -> prefs().getBoolean("account_verified", false));
        assertEquals(name, prefs().getString("account_name", ""));
        assertEquals(45, prefs().getInt("stars", 0));
        // Another pause and resume must leave the 45 stars unchanged, so the count is not raised a
        // second time.
        run("pause", "resume", "wait 500");
        assertEquals(45, prefs().getInt("stars", 0));
    }

    @Test public void loginWithTheMailedCodeRestoresThePilot() throws Exception {
        verifiedPilot();
        // Tears the activity down and then clears preferences with a synchronous commit. The next
        // start then looks like a fresh install.
        phone.controller.pause().stop().destroy();
        prefs().edit().clear().commit();
        phone.start();
        // The neutral button takes the login path, which asks only for the email.
        run("check 1", "check 2", "check 3", "press positive", "press neutral", "type 1 " + email, "press positive");
        until("the code dialog", 5000, () -> phone.dialog() != null && Phone.describe(phone.dialog()).contains("REVISA TU CORREO"));
        // A wrong eight-digit code must be refused, and the login is then asked for again.
        run("type 1 00000000", "press positive");
        until("the refusal", 5000, () -> "Código incorrecto.".equals(game("notice")));
        run("tap 540 1385", "press neutral", "type 1 " + email, "press positive");
        until("the code dialog", 5000, () -> phone.dialog() != null && Phone.describe(phone.dialog()).contains("REVISA TU CORREO"));
        // The newest mail to this address holds the code from the second request.
        run("type 1 " + lastMail("(\\d{8})"), "press positive");
        until("the restored pilot", 5000, () -> prefs().getBoolean("account_verified", false));
        assertEquals(name, prefs().getString("account_name", ""));
        assertEquals(45, prefs().getInt("stars", 0));
        // The server's stars come back as 45, while the local guest balance is kept apart as
        // guest_stars 25.
        assertEquals(25, prefs().getInt("guest_stars", 0));
    }

    @Test public void starChangesReachTheServerAndLogoutTurnsThePilotIntoAGuest() throws Exception {
        verifiedPilot();
        // JUGAR, then pause and back to HOME. The run costs five stars, so 45 becomes 40, and the
        // test waits for that count to reach the server.
        run("tap 540 1055", "tap 977 1420", "tap 540 1060");
        until("the synced stars", 5000, () -> serverStars() == 40);
        run("tap 540 1385", "press neutral");
        until("the saved notice", 5000, () -> "PROGRESO GUARDADO · 40 ★".equals(game("notice")));
        // The negative button signs out. Locally the pilot becomes a PILOTO- guest with 25 stars,
        // while the server keeps 40.
        run("tap 540 1385", "press negative");
        until("the guest", 5000, () -> !prefs().getBoolean("account_verified", true));
        assertTrue(prefs().getString("account_name", "").startsWith("PILOTO-"));
        assertEquals(25, prefs().getInt("stars", 0));
        assertEquals(40, serverStars());
    }

    @Test public void aFinishedRunReachesTheWorldRankingAndADownServerIsSaid() throws Exception {
        verifiedPilot();
        finishRun(7_300);
        assertEquals("GAME_OVER", screen());
        // On GAME_OVER this tap opens the ranking, and the test waits until it holds a row with
        // this pilot's name.
        run("tap 540 1030");
        until("the ranking", 5000, () -> list("worldRanking").stream().anyMatch(row -> name.equals(get(row, "name"))));
        assertEquals("Mejores pilotos verificados", game("rankingStatus"));
        stopApi();
        try {
            // With the server stopped, a refresh must show the connection error. The finally block
            // restarts it for the tests that follow.
            run("tap 540 960");
            until("the error line", 5000, () -> "No se pudo conectar con el ranking".equals(game("rankingStatus")));
        } finally { startApi(); }
    }

    @Test public void aScoreStillQueuedWhenTheNextRunStartsIsTheFinishedRunsOwn() throws Exception {
        verifiedPilot();
        CountDownLatch queue = new CountDownLatch(1);
        ((ExecutorService) game("network")).execute(() -> { try { queue.await(); } catch (InterruptedException ignored) {} });
        setGame("progressBusy", true); // a sync in flight: only the submitted score can reach the ranking
        finishRun(6_100);
        // Starts the next run from GAME_OVER before the queued submission has run.
        run("tap 540 770");
        assertEquals("PLAYING", screen());
        queue.countDown();
        until("the run's score on the server", 5000, () -> {
            // Matches the exact JSON text, so it relies on the server writing username before
            // score with no spaces.
            try { return call(SERVER + "/api/leaderboard.php", null).toString().contains("{\"username\":\"" + name + "\",\"score\":6100}"); }
            catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test public void aNewerVersionShowsTheUpdateButton() throws Exception {
        startAsGuest();
        until("the update", 5000, () -> (boolean) game("updateAvailable"));
        // The update button shows once the check reports a newer version, and tapping it prints an
        // open command for the download link.
        assertEquals("open: https://arcade-portal.example/downloads/game.apk\n", run("tap 540 1707"));
    }

    @Test public void usageStatisticsReachTheServerAndAFailedSendIsRetried() throws Exception {
        phone.start();
        // Box 4 opts into usage statistics, and the negative button goes on as a guest.
        run("check 1", "check 2", "check 3", "check 4", "press positive", "press negative");
        String actor = prefs("optional_usage_metrics").getString("actor", "");
        until("the app_open event", 5000, () -> api.metrics.stream().anyMatch(event -> actor.equals(event.optString("actor"))));
        run("tap 968 105", "tap 540 890", "press neutral", "press negative");
        // Opting out through settings, legal, then statistics leaves only the enabled flag in that
        // file.
        assertEquals("{enabled=false}", prefs("optional_usage_metrics").getAll().toString());
        stopApi();
        try {
            // Opting in again while the server is down creates a new actor whose event cannot be
            // sent.
            run("tap 540 890", "press neutral", "press positive");
            String queued = prefs("optional_usage_metrics").getString("actor", "");
            until("the failed send", 5000, () -> !(boolean) get(get(phone.activity, "usageMetrics"), "sending"));
            assertTrue(prefs("optional_usage_metrics").getString("queue", "").contains(queued));
            startApi();
            // Advances the main looper by 61 seconds of virtual time; the test expects a queued
            // event to be retried within that span.
            shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
            until("the retried event", 5000, () -> api.metrics.stream().anyMatch(event -> queued.equals(event.optString("actor"))));
            // A successful retry leaves the stored queue as the empty JSON array.
            until("an empty queue", 5000, () -> prefs("optional_usage_metrics").getString("queue", "").equals("[]"));
        } finally { startApi(); }
    }
}
