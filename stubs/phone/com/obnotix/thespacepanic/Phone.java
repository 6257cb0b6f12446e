/*
 * Stand-in for the phone: the start. Robolectric hosts MainActivity on a 1080x1920 px screen with
 * native graphics; commands on standard input, one a line, drive it (see README.md).
 */
package com.obnotix.thespacepanic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private Bitmap frame;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void session() throws Exception {
        start();
        System.out.println("started: MainActivity on a 1080x1920 screen");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            try { System.out.print(run(line.trim())); }
            catch (RuntimeException error) { System.out.println("error: " + line.trim() + ": " + error); }
            System.out.flush();
            if (activity.isFinishing()) { System.out.println("finished: the app closed"); return; }
        }
    }

    /** Builds and resumes MainActivity, as the phone does at a tap on its icon. */
    public MainActivity start() {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1)); // frames hardly move the looper's clock past real time
        ShadowDialog.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        draw();
        return activity;
    }

    public View game() { return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    /** Runs one command; returns what it printed, each URL the app opened included. */
    public String run(String line) throws Exception {
        String[] w = line.split(" ", 3);
        StringBuilder out = new StringBuilder();
        switch (w[0]) {
            case "tap":
                touch(MotionEvent.ACTION_DOWN, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                if (!activity.isFinishing()) waitFor(100);
                touch(MotionEvent.ACTION_UP, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                break;
            case "key": key(KeyEvent.ACTION_DOWN, w[1]); key(KeyEvent.ACTION_UP, w[1]); break;
            case "down": key(KeyEvent.ACTION_DOWN, w[1]); break;
            case "up": key(KeyEvent.ACTION_UP, w[1]); break;
            case "wait": waitFor(Long.parseLong(w[1])); break;
            case "shot":
                try (OutputStream file = new FileOutputStream(w[1])) { draw().compress(Bitmap.CompressFormat.PNG, 100, file); }
                out.append("shot: ").append(w[1]).append('\n');
                break;
            case "dialog": out.append(describe(dialog())); break;
            case "check": views(dialog(), CheckBox.class).get(Integer.parseInt(w[1]) - 1).performClick(); break;
            case "type": views(dialog(), EditText.class).get(Integer.parseInt(w[1]) - 1).setText(w.length > 2 ? w[2] : ""); break;
            case "press":
                if (w[1].matches("\\d+")) plainButtons(dialog()).get(Integer.parseInt(w[1]) - 1).performClick();
                else dialog().getButton(w[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : w[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
                break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "prefs":
                for (String name : new String[] {"thespace_panic", "optional_usage_metrics"})
                    out.append(name).append(": ").append(new TreeMap<>(activity.getSharedPreferences(name, Context.MODE_PRIVATE).getAll())).append('\n');
                break;
            default: out.append("unknown command: ").append(line).append('\n');
        }
        idle();
        // Robolectric only records the activities the app starts and never launches them, so each
        // one's URL is printed here where a real phone would open it. Draining the queue also
        // keeps one command's URLs from turning up under the next command.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            out.append("open: ").append(intent.getDataString()).append('\n');
        return out.toString();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event, the up of a tap included, gets its own time as its down time. On a real
        // phone every event of a gesture carries the time of the gesture's first down, so code
        // that reads getDownTime sees a new gesture with each event here.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        game().dispatchTouchEvent(event);
        event.recycle();
    }

    private void key(int action, String name) {
        // Each key comes as a single event with times of zero and no auto-repeat. A key held with
        // the down command therefore stays one event until up, unlike a real phone, which repeats
        // a held key.
        activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_" + name)));
    }

    /** Lets real time pass, drawing about 60 frames a second and running the main looper alongside. */
    public void waitFor(long millis) throws InterruptedException {
        long start = System.currentTimeMillis(), clock = SystemClock.uptimeMillis(), end = start + millis;
        for (long now; (now = System.currentTimeMillis()) < end; ) {
            draw();
            Thread.sleep(Math.min(16, end - now));
            long behind = System.currentTimeMillis() - start - (SystemClock.uptimeMillis() - clock);
            shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, behind), TimeUnit.MILLISECONDS);
        }
    }

    /** Draws the window once, which also moves the game by a frame. */
    public Bitmap draw() {
        View root = activity.getWindow().getDecorView();
        if (frame == null) frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
        return frame;
    }

    public void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The dialog showing on top, or null. */
    public AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        return null;
    }

    static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The buttons of the dialog's own view, numbered from 1 as describe prints them. */
    static List<Button> plainButtons(Dialog dialog) {
        List<Button> plain = new ArrayList<>();
        for (Button button : views(dialog, Button.class)) if (role(button).equals("button")) plain.add(button);
        return plain;
    }

    private static String role(View view) {
        int id = view.getId();
        return id == android.R.id.button1 ? "positive" : id == android.R.id.button2 ? "negative" : id == android.R.id.button3 ? "neutral" : "button";
    }

    /** The dialog's texts in order: check boxes and edit fields numbered, buttons by their role. */
    public static String describe(AlertDialog dialog) {
        if (dialog == null) return "dialog: none\n";
        StringBuilder out = new StringBuilder("dialog:\n");
        int boxes = 0, fields = 0, buttons = 0;
        for (View view : views(dialog, View.class)) {
            if (view instanceof WebView) out.append("  web: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
            if (!(view instanceof TextView)) continue;
            TextView text = (TextView) view;
            if (view instanceof CheckBox) out.append("  check ").append(++boxes).append(((CheckBox) view).isChecked() ? " [x] " : " [ ] ").append(text.getText()).append('\n');
            else if (view instanceof EditText) out.append("  field ").append(++fields).append(": ").append(text.getText()).append(" (").append(text.getHint()).append(")\n");
            else if (view instanceof Button) {
                String role = role(view);
                out.append("  ").append(role).append(role.equals("button") ? " " + ++buttons : "").append(": ").append(text.getText()).append(view.isEnabled() ? "" : " (disabled)").append('\n');
            } else if (text.length() > 0) out.append("  ").append(text.getText()).append('\n');
        }
        return out.toString();
    }
}
