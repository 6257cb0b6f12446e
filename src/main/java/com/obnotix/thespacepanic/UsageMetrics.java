/*
 * Keeps an opt-in, device-local queue of "app_open" events in SharedPreferences and posts them one
 * at a time, oldest first, to a metrics endpoint on a single background thread. The lifecycle
 * calls drive it: onResume records an open and starts a one-minute retry loop on the main thread,
 * onPause stops that loop, and close ends everything for good. Events are removed by id only after
 * the server confirms them, and entries a week old are dropped unsent. All shared state is guarded
 * by the instance monitor, and the sending flag lets only one drain pass run at a time.
 */
package com.obnotix.thespacepanic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsageMetrics {
    /**
     * 604,800,000 ms; queued entries at least this old are discarded rather than sent.
     */
    private static final long WEEK_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    private static final long RETRY_MILLIS = 60_000L;
    private final SharedPreferences prefs;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean resumed, sending, closed;
    /**
     * Runs on the main looper and re-posts itself every 60 s while resumed and not closed, so a
     * failed send is retried.
     */
    private final Runnable retry = new Runnable() {
        @Override public void run() {
            flush();
            synchronized (UsageMetrics.this) {
                if (resumed && !closed) handler.postDelayed(this, RETRY_MILLIS);
            }
        }
    };

    UsageMetrics(Context context) {
        prefs = context.getSharedPreferences("optional_usage_metrics", Context.MODE_PRIVATE);
    }

    synchronized boolean enabled() { return prefs.getBoolean("enabled", false); }

    synchronized void setEnabled(boolean value) {
        boolean previous = enabled();
        // Disabling wipes the actor id and the queue too, so enabling again starts with a new
        // actor.
        if (!value) prefs.edit().clear().putBoolean("enabled", false).commit();
        else prefs.edit().putBoolean("enabled", true).commit();
        // An open skipped by onResume while disabled is recorded now that consent is given.
        if (value && !previous && resumed) recordOpen();
    }

    synchronized void onResume() {
        // Repeated onResume calls would otherwise add duplicate opens and a second retry chain.
        if (closed || resumed) return;
        resumed = true;
        recordOpen();
        handler.postDelayed(retry, RETRY_MILLIS);
    }

    synchronized void onPause() {
        resumed = false;
        handler.removeCallbacks(retry);
    }

    synchronized void close() {
        onPause();
        // This is permanent: later onResume and flush calls return early.
        closed = true;
        worker.shutdown();
    }

    private JSONArray queue() {
        // A corrupt or non-array stored value reads as an empty queue.
        try { return new JSONArray(prefs.getString("queue", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    private synchronized void recordOpen() {
        if (!enabled() || closed) return;
        try {
            String actor = prefs.getString("actor", "");
            // The generated id is persisted by the commit below, so later events share it.
            if (actor.isEmpty()) actor = UUID.randomUUID().toString();
            JSONArray old = queue(), fresh = new JSONArray();
            // With 60 stored entries the loop starts at index 11, keeping at most 49 old entries
            // plus the new one.
            long now = System.currentTimeMillis();
            // Keep the newest entries younger than a week, leaving room for the new one.
            for (int i = Math.max(0, old.length() - 49); i < old.length(); i++) {
                JSONObject item = old.getJSONObject(i);
                // An entry without "at" reads as 0 and is dropped.
                if (now - item.optLong("at") < WEEK_MILLIS) fresh.put(item);
            }
            fresh.put(new JSONObject().put("event", "app_open").put("actor", actor)
                .put("id", UUID.randomUUID().toString()).put("consent", true).put("at", now));
            prefs.edit().putString("actor", actor).putString("queue", fresh.toString()).commit();
            flush();
        } catch (Exception ignored) {}
    }

    private synchronized void flush() {
        // A call made while a pass runs returns at once; the running loop re-reads the queue and
        // picks up new entries.
        if (sending || closed || !enabled() || queue().length() == 0) return;
        sending = true;
        worker.execute(() -> {
            try {
                while (true) {
                    JSONObject item;
                    // The lock covers only reading the head, so the network call never blocks
                    // main-thread callers.
                    synchronized (this) {
                        if (!enabled() || closed || queue().length() == 0) return;
                        item = queue().getJSONObject(0);
                    }
                    if (System.currentTimeMillis() - item.optLong("at") >= WEEK_MILLIS) {
                        synchronized (this) {
                            JSONArray old = queue(), fresh = new JSONArray();
                            for (int i = 0; i < old.length(); i++) {
                                if (!old.getJSONObject(i).optString("id")
                                    .equals(item.optString("id"))) fresh.put(old.get(i));
                            }
                            // Skipping the write when disabled keeps the cleared queue from being
                            // restored.
                            if (enabled()) prefs.edit().putString("queue", fresh.toString()).commit();
                        }
                        continue;
                    }
                    // The server base comes from a system property, with a built-in default.
                    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("thespacepanic.server", "https://api.example") + "/api/profile.php?metrics=collect").openConnection();
                    boolean ok;
                    try {
                        connection.setConnectTimeout(4000); connection.setReadTimeout(4000);
                        connection.setRequestMethod("POST"); connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("User-Agent", "ThespacePanic/" + BuildConfig.VERSION_NAME + " Android");
                        byte[] body = item.toString().getBytes(StandardCharsets.UTF_8);
                        connection.setFixedLengthStreamingMode(body.length);
                        try (OutputStream out = connection.getOutputStream()) { out.write(body); }
                        // Success needs HTTP 200 and a first response line that parses as JSON
                        // with "ok" true.
                        ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                        if (ok) {
                            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                                String line = in.readLine();
                                ok = line != null && new JSONObject(line).optBoolean("ok");
                            }
                        }
                    } finally { connection.disconnect(); }
                    // The item stays at the head and the pass ends, while thrown errors end it
                    // through the catch; the retry runnable starts a new pass later.
                    if (!ok) return;
                    synchronized (this) {
                        JSONArray old = queue(), fresh = new JSONArray();
                        for (int i = 0; i < old.length(); i++) {
                            // Removal is by id, not index, because recordOpen may have trimmed the
                            // queue during the send.
                            if (!old.getJSONObject(i).optString("id").equals(item.optString("id")))
                                fresh.put(old.get(i));
                        }
                        if (enabled()) prefs.edit().putString("queue", fresh.toString()).commit();
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Reset on every exit path so the next flush can start a pass.
                synchronized (this) { sending = false; }
            }
        });
    }
}
