/*
 * Runs a single-activity arcade game in which one custom view draws every screen on a canvas
 * scaled from a fixed 1080×1920 layout, advances the game simulation from inside its draw pass and
 * handles touch and key input. The activity forwards lifecycle events to the view and owns the ad
 * consent flow and one rewarded ad. It calls back into the view to grant stars or show notices,
 * and the view in turn calls the activity to start consent, show an ad or open privacy options.
 * Game, account and settings state lives in fields of the view and is persisted in shared
 * preferences. Server requests run one at a time on a single-thread executor and hand their
 * results back to the UI thread with post().
 */
package com.obnotix.thespacepanic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Hosts the game view and mediates between it and the ads consent and rewarded-ad libraries; every
 * callback into the view is null-checked because ad and consent callbacks can arrive at any point
 * in the activity's life.
 */
public final class MainActivity extends Activity {
    private NovaView game;
    private RewardedAd rewardedAd;
    private UsageMetrics usageMetrics;
    /**
     * rewardedAdLoading stops overlapping loads. rewardedAdShowRequested records that the player
     * tapped the ad button while no ad was loaded, so the load callback can show the ad at once.
     * rewardedAdShowing blocks a second show while one is already on screen.
     */
    private boolean rewardedAdLoading, rewardedAdShowRequested, rewardedAdShowing;
    /**
     * adConsentRequested makes the consent flow run once per activity instance. adsInitialized is
     * set before the ads SDK initializes, and it gates both loading and showing ads.
     */
    private boolean adConsentRequested, adsInitialized;
    private ConsentInformation consentInformation;
    /**
     * Stars granted per completed rewarded ad, passed to the view's grantRewardedAdStars; it has
     * the same value as the view's REWARD_STARS that the store text advertises.
     */
    private static final int REWARDED_AD_STARS = 5;

    /**
     * usageMetrics is created before the view because the privacy dialog that the view posts reads
     * usageMetrics.enabled() through the activity; the view itself becomes the whole content.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        usageMetrics = new UsageMetrics(this);
        game = new NovaView(this); setContentView(game);
    }
    /**
     * On return to the foreground: restart the home music, poll a pending account for activation
     * (or push progress if verified), and offer the social-link bonus if the player left the app
     * through a social button.
     */
    @Override public void onResume() { super.onResume(); if (usageMetrics != null) usageMetrics.onResume(); if (game != null) { game.resumeMusic(); game.syncAccount(); game.offerPendingSocialBonus(); } }
    /**
     * Pausing the game here freezes the oxygen clock and every other timer while the app is in the
     * background; the metrics hook runs before the game is paused and super.onPause runs last.
     */
    @Override public void onPause() { if (usageMetrics != null) usageMetrics.onPause(); if (game != null) game.pauseForBackground(); super.onPause(); }
    @Override public void onDestroy() { if (usageMetrics != null) usageMetrics.close(); super.onDestroy(); }
    /**
     * Opened from the neutral button of the legal documents dialog; the message shows the current
     * metrics state, and the neutral button closes the dialog without changing it.
     */
    void showUsageMetricsChoice() {
        new AlertDialog.Builder(this)
                .setTitle("ESTADÍSTICAS OPCIONALES")
                .setMessage("Podemos contar aperturas e instalaciones con un identificador aleatorio, sin usar tu correo ni un identificador publicitario. Puedes jugar igual si rechazas. Estado actual: " + (usageMetrics.enabled() ? "activadas" : "desactivadas"))
                .setPositiveButton("ACEPTAR", (dialog, which) -> usageMetrics.setEnabled(true))
                .setNegativeButton("RECHAZAR", (dialog, which) -> usageMetrics.setEnabled(false))
                .setNeutralButton("CERRAR", null).show();
    }


    /**
     * Called by the view once legal terms are accepted. It requests a consent status update, tries
     * to initialize ads, shows the consent form only if the library says one is required, and then
     * checks permission again. On a failed update it still tries to initialize, using whatever
     * canRequestAds() reports from earlier sessions.
     */
    void beginAdConsentFlow() {
        if (adConsentRequested || isFinishing()) return;
        adConsentRequested = true;
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(this, params,
                () -> {
                    // Consent stored from an earlier session may already allow ads, so
                    // initialization can start without waiting for the form; the adsInitialized
                    // guard turns the later call after the form into a no-op.
                    initializeAdsIfPermitted();
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                        if (formError != null) Log.w("SpacePanicAds", "No se pudo mostrar el formulario de privacidad: " + formError.getMessage());
                        initializeAdsIfPermitted();
                        updateAdPrivacyOptionsEntryPoint();
                    });
                },
                formError -> { Log.w("SpacePanicAds", "No se pudo actualizar el consentimiento de anuncios: " + formError.getMessage()); initializeAdsIfPermitted(); updateAdPrivacyOptionsEntryPoint(); });
    }

    /**
     * Initializes the ads SDK at most once, and only when the consent information reports that ads
     * may be requested. The SDK call runs on a new thread, and its completion callback returns to
     * the UI thread to load the first rewarded ad.
     */
    private void initializeAdsIfPermitted() {
        if (adsInitialized || consentInformation == null || !consentInformation.canRequestAds()) return;
        // Set before the thread starts so that the several consent callbacks that call this method
        // cannot start a second initialization.
        adsInitialized = true;
        new Thread(() -> MobileAds.initialize(getApplicationContext(),
                status -> runOnUiThread(this::loadRewardedAd))).start();
    }

    /**
     * The settings screen shows its ad privacy entry only when the consent library reports that
     * privacy options are REQUIRED.
     */
    private void updateAdPrivacyOptionsEntryPoint() {
        if (game != null && consentInformation != null)
            game.setAdPrivacyOptionsAvailable(consentInformation.getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
    }

    /**
     * Triggered from the settings screen. It opens the privacy options form when one is required,
     * then re-checks the permission to request ads and the entry point, because the player may
     * have changed their choice; otherwise the view shows a notice.
     */
    void showAdPrivacyOptions() {
        if (consentInformation != null && consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> {
                if (formError != null) Log.w("SpacePanicAds", "No se pudieron abrir las opciones de privacidad: " + formError.getMessage());
                initializeAdsIfPermitted();
                updateAdPrivacyOptionsEntryPoint();
            });
        } else if (game != null) game.onAdPrivacyOptionsUnavailable();
    }

    /**
     * Loads one rewarded ad into the rewardedAd field, so at most one loaded ad is held at a time.
     * It returns early before initialization, while finishing, while a load is running, or when an
     * ad is already waiting.
     */
    private void loadRewardedAd() {
        if (!adsInitialized || isFinishing() || rewardedAdLoading || rewardedAd != null) return;
        rewardedAdLoading = true;
        RewardedAd.load(this,
                BuildConfig.REWARDED_AD_UNIT_ID,
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override public void onAdLoaded(RewardedAd loadedAd) {
                        rewardedAdLoading = false;
                        rewardedAd = loadedAd;
                        // If the player asked for an ad during the load and is still on the store,
                        // the ad is shown at once. Otherwise the pending request is dropped and
                        // the view only gets a "ready" notice.
                        if (rewardedAdShowRequested && game != null && game.isShowingStore()) showRewardedAd();
                        else {
                            rewardedAdShowRequested = false;
                            if (game != null) game.onRewardedAdReady();
                        }
                    }
                    // A failed load clears every flag so a later tap can retry, and it switches
                    // the store to the in-house promotion through the view.
                    @Override public void onAdFailedToLoad(LoadAdError error) {
                        rewardedAdLoading = false; rewardedAd = null; rewardedAdShowRequested = false;
                        Log.w("SpacePanicAds", "No se pudo cargar el anuncio recompensado: " + error);
                        if (game != null) game.onRewardedAdUnavailableUnlimited();
                    }
                });
    }

    /**
     * Store button handler. Before ads are initialized it only shows a consent-pending notice, and
     * a tap during a show is ignored. With no ad loaded it records the request, shows a loading
     * notice and starts a load, which then shows the ad when it arrives.
     */
    private void showRewardedAd() {
        if (!adsInitialized) {
            if (game != null) game.onRewardedAdConsentPending();
            return;
        }
        if (rewardedAdShowing) return;
        RewardedAd ad = rewardedAd;
        if (ad == null) { rewardedAdShowRequested = true; if (game != null) game.showRewardedAdLoading(); loadRewardedAd(); return; }
        // The ad is taken out of the field before it is shown because a rewarded ad is single use.
        // Clearing the field also lets the dismissal callback's loadRewardedAd pass its rewardedAd
        // != null guard and fetch a fresh ad.
        rewardedAd = null; rewardedAdShowRequested = false; rewardedAdShowing = true;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() { rewardedAdShowing = false; loadRewardedAd(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                rewardedAdShowing = false;
                Log.w("SpacePanicAds", "No se pudo mostrar el anuncio recompensado: " + error);
                if (game != null) game.onRewardedAdUnavailableUnlimited();
                loadRewardedAd();
            }
        });
        // The reward callback grants the fixed REWARDED_AD_STARS, whatever reward item the ad
        // reports.
        ad.show(this, reward -> { if (game != null) game.grantRewardedAdStars(REWARDED_AD_STARS); });
    }

    /**
     * An empty override swallows the system back action; the view's key handlers also consume
     * KEYCODE_BACK on every screen.
     */
    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {}

    /**
     * Owns all game state and draws every screen in logical 1080×1920 coordinates. onDraw picks
     * the screen and, while playing, advances the simulation. Touch and key handlers set control
     * flags that update() reads on the next frame. Account, score and star sync go to the server
     * on the network executor and come back through post().
     */
    private static final class NovaView extends View {
    /**
     * These four version strings are compared with the versions stored at acceptance in
     * hasCurrentLegalAcceptance; changing any one of them brings the legal gate back on the next
     * launch.
     */
    private static final String TERMS_VERSION = "1.0";

    private static final String LEGAL_VERSION = "1.0";
    private static final String PRIVACY_VERSION = "1.1";
    private static final String SAFETY_NOTICE_VERSION = "1.0";
    private static final String LEGAL_URL = "https://arcade-portal.example/legal.html";
    private static final String TERMS_URL = "https://arcade-portal.example/terms.html";
    private static final String PRIVACY_URL = "https://arcade-portal.example/privacy.html";
    /**
     * Read once when the class is initialized, from a system property with a fallback; VERSION_URL
     * and API_URL are built from it, so changing the property later has no effect.
     */
    private static final String SERVER = System.getProperty("thespacepanic.server", "https://arcade-portal.example");
    private static final String VERSION_URL = SERVER + "/version.json";
    private static final String DISCORD_URL = "https://chat.example/invite";
    private static final String TIKTOK_URL = "https://video.example/@arcade";
    private static final String MY_GPS_CAMERA_URL = "https://play.google.com/store/apps/details?id=com.example.gpscamera";
    /**
     * Compared case-insensitively with the build's device name once per view. On a match, spending
     * stars is skipped and the HUD shows an infinity sign instead of the balance.
     */
    private static final String UNLIMITED_STARS_TEST_DEVICE = "RE6092";
    private static final String API_URL = SERVER + "/api/";
    private static final String APK_URL = "https://arcade-portal.example/downloads/game.apk";
    /**
     * Logical canvas size. onDraw letterboxes it onto the real view, and onTouchEvent maps touches
     * back into these coordinates, so every hard-coded rectangle below is in this space.
     */
    private static final int W = 1080, H = 1920;
    private enum Screen { HOME, PLAYING, STORE, GAME_OVER, RANKING, SETTINGS }
    /**
     * Enemy kinds; the numeric order matters because dropsNeeded is kind+1, speed adds kind*22,
     * and the points tables in destroyEnemy and enemyPointValue are indexed by kind.
     */
    private static final int SCOUT=0, HUNTER=1, OVERSEER=2;
    private static final int SPEED=0, FREEZE=1, SHIELD=2, BLAZE=1, OXYGEN=4;
    private static final float BASE_MOVEMENT_SPEED = 125f;
    private static final float CLIMB_SPEED = 130f, LADDER_CONTACT_TOLERANCE = 46f;
    /**
     * Lifetime of an empty hole, and the shorter lifetime that trapEnemy sets once an enemy is
     * caught in it; when a trapped hole expires, the enemy escapes and evolves.
     */
    private static final long OPEN_HOLE_MS = 4100L, TRAPPED_HOLE_MS = 2600L;
    /**
     * GAME_COST is spent at each run start. REWARD_STARS is paid per score threshold, for the
     * daily challenge and for the in-house promotion.
     */
    private static final int GAME_COST = 5, REWARD_STARS = 5;
    /**
     * The oxygen limit drops by 2 seconds per stage from 120 and stops at 80, which stage 21
     * reaches: 120 - (21-1)*2 = 80.
     */
    private static final int START_OXYGEN_SECONDS = 120, MIN_OXYGEN_SECONDS = 80;
    /**
     * Floors are indexed 0 at the top to 5 at the bottom; the player starts on floor 5, which
     * can't be dug.
     */
    private static final int FLOORS = 6;
    private static final int CYAN = Color.rgb(41,238,225), PINK = Color.rgb(255,58,190), GOLD = Color.rgb(255,217,82);
    private static final int[] ENEMY_COLORS = {
            Color.rgb(255,75,93), Color.rgb(116,243,93), Color.rgb(163,105,255),
            Color.rgb(255,157,45), Color.rgb(62,154,255), Color.rgb(255,80,165),
            Color.rgb(250,242,140)
    };
    /**
     * Shared by every drawing helper, so each helper sets the colour, style, stroke width and text
     * settings it needs before drawing.
     */
    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Volume 62 on the library's 0–100 scale; released in onDetachedFromWindow.
     */
    private final ToneGenerator tones = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 62);
    private final SharedPreferences prefs;
    /**
     * A single thread serialises every server request, so registration, login, sync, score
     * submission, ranking and update checks never run at the same time; it is shut down when the
     * view is detached.
     */
    private final java.util.concurrent.ExecutorService network = java.util.concurrent.Executors.newSingleThreadExecutor();
    private final Bitmap homeBackdrop, myGpsCameraIcon;
    /**
     * Computed once at construction from the device name; see UNLIMITED_STARS_TEST_DEVICE.
     */
    private final boolean unlimitedStarsOnThisDevice = UNLIMITED_STARS_TEST_DEVICE.equalsIgnoreCase(android.os.Build.DEVICE);
    private final ArrayList<Enemy> enemies = new ArrayList<>();
    private final ArrayList<Hole> holes = new ArrayList<>();
    private final ArrayList<Ladder> ladders = new ArrayList<>();
    private final ArrayList<PowerUp> powerUps = new ArrayList<>();
    private final ArrayList<RankingEntry> worldRanking = new ArrayList<>();
    /**
     * Recomputed in every onDraw and used by onTouchEvent to turn screen pixels back into logical
     * coordinates.
     */
    private float scale, offX, offY;
    /**
     * Baseline Y of each floor, 160 units apart. The hero stands 12 units above the baseline and
     * enemies are drawn 19 units above it.
     */
    private final float[] floorY = {390,550,710,870,1030,1190};
    private final int[] floorStyle = new int[FLOORS];
    private Screen screen = Screen.HOME;
    /**
     * nextReward is the next score that pays REWARD_STARS; it starts at 2000 and rises by 500 per
     * payout. nextLifeScore grants one extra life at 3000 and is then pushed to Integer.MAX_VALUE,
     * so it fires once per run.
     */
    private int stars, score, stage = 1, lives = 3, combo, bestCombo, kills, nextReward=2_000, nextLifeScore=3_000, oxygenLimitSeconds=START_OXYGEN_SECONDS;
    /**
     * Pointer ids are -1 when no finger owns that control; digFloor and the two climb floors are
     * -1 when no dig or climb is in progress.
     */
    private int facing = 1, padPointerId=-1, digPointerId=-1, cursorPointerId=-1, digFloor=-1, digSide=1, climbDestinationFloor=-1, climbSegmentFloor=-1;
    /**
     * digStages counts presses on the current dig spot, from 0 to 2; the third press opens the
     * hole and resets it to 0.
     */
    private int digStages, powerKind = -1;
    private int playerFloor = 5;
    private float playerX=530, playerY, padX=220, padY=1625, digX;
    /**
     * All timestamps are wall-clock milliseconds. togglePause shifts each of them by the pause
     * length on resume so that time spent paused does not count.
     */
    private long levelStart, comboUntil, powerUntil, shieldUntil, noticeUntil, nextDigStageAt, nextClimbAt, lastFrame;
    private long walkAnimUntil;
    private long pausedAt;
    private boolean paused, climbing, digPressed, padActive;
    private boolean cursorLeft, cursorRight, cursorUp, cursorDown;
    private boolean keyboardLeft, keyboardRight, keyboardUp, keyboardDown, keyboardDigPressed;
    private boolean resultRecorded, endless;
    private Ladder activeLadder;
    /**
     * notice is drawn until noticeUntil passes; each new message overwrites the previous one.
     */
    private String notice = "", finalReason = "", accountName = "", accountEmail = "", accountToken = "";
    /**
     * A registered but not yet verified account. syncAccount polls the server with pendingToken
     * until it is verified, and only then does it become the active account.
     */
    private String pendingName = "", pendingEmail = "", pendingToken = "";
    private String rankingStatus = "Cargando clasificación...";
    /**
     * loginBusy and progressBusy keep at most one login or progress request in flight.
     * logoutPending keeps a requested logout alive until a sync carrying it succeeds, and
     * startGame refuses to start while it is set.
     */
    private boolean useTouchPad, loginBusy, updateAvailable, progressBusy, logoutPending, musicEnabled = true, soundEnabled = true;
    private boolean adPrivacyOptionsAvailable;
    private String availableVersionName = "";
    private String pendingSocialNetwork = "";
    private MediaPlayer homeTheme;
    private int pilotBadge;
    private boolean accountVerified;
    private String dailyKey = "";
    private int dailyTarget;
    private boolean dailyCompleted;
    private long houseAdStartedAt;
    /**
     * houseAdVisible swaps the store for the in-house promotion. houseAdRewardPending is true
     * during the 6-second wait, and the delayed reward checks it before paying.
     */
    private boolean houseAdVisible, houseAdRewardPending;
    private String houseAdMessage = "";

    /**
     * Loads persisted settings, stars and account state. The first ever launch seeds 25 stars. An
     * unverified account that has a token is demoted to a pending registration. The legal gate is
     * posted to run after construction.
     */
    NovaView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(4,8,19));
        setFocusable(true); setFocusableInTouchMode(true); requestFocus();
        prefs = context.getSharedPreferences("thespace_panic", MODE_PRIVATE);
        homeBackdrop = BitmapFactory.decodeResource(getResources(), R.drawable.thespace_panic_hero_v3);
        myGpsCameraIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.my_gps_camera_icon);
        if (!prefs.contains("stars")) prefs.edit().putInt("stars", 25).apply();
        stars = prefs.getInt("stars", 25); useTouchPad = prefs.getBoolean("touchpad", true);
        soundEnabled = prefs.getBoolean("sound_enabled", true);
        musicEnabled = prefs.getBoolean("music_enabled", true); pilotBadge = prefs.getInt("pilot_badge",0);
        accountName = prefs.getString("account_name", ""); accountEmail = prefs.getString("account_email", ""); accountToken = prefs.getString("account_token", ""); accountVerified = prefs.getBoolean("account_verified", false);
        pendingName = prefs.getString("pending_name",""); pendingEmail = prefs.getString("pending_email",""); pendingToken = prefs.getString("pending_token","");
        // The migration only runs when no pending token exists yet, so an earlier pending
        // registration is never overwritten; a fresh guest name is generated and saved along with
        // the moved fields.
        if (!accountVerified && !accountToken.isEmpty() && pendingToken.isEmpty()) {
            // Una cuenta con token pero sin verificar pasa a quedar pendiente y se juega como invitado.
            pendingName = accountName; pendingEmail = accountEmail; pendingToken = accountToken;
            accountName = guestName(); accountEmail = ""; accountToken = "";
            prefs.edit().putString("account_name", accountName).remove("account_email").remove("account_token")
                    .putString("pending_name", pendingName).putString("pending_email", pendingEmail).putString("pending_token", pendingToken).apply();
        }
        refreshDailyChallenge();
        // Posted rather than called so it runs after the view is attached to the activity window,
        // where dialogs can be shown.
        post(this::showPrivacyGateIfNeeded);
    }

    /**
     * Letterboxes the logical canvas each frame: scale is the smaller ratio and the rest is split
     * evenly as margins. For a 1080×2400 view, scale = min(1.0, 1.25) = 1 and offY = (2400 -
     * 1920)/2 = 240.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        scale = Math.min(getWidth() / (float) W, getHeight() / (float) H);
        offX = (getWidth() - W * scale) / 2f; offY = (getHeight() - H * scale) / 2f;
        canvas.save(); canvas.translate(offX, offY); canvas.scale(scale, scale);
        if (screen == Screen.PLAYING) drawGame(canvas);
        else if (screen == Screen.STORE) drawStore(canvas);
        else if (screen == Screen.GAME_OVER) drawGameOver(canvas);
        else if (screen == Screen.RANKING) drawRanking(canvas);
        else if (screen == Screen.SETTINGS) drawSettings(canvas);
        else drawHome(canvas);
        canvas.restore();
        // Only the home screen, the playing screen and the in-house promotion countdown redraw
        // continuously; the other screens redraw only when input or a callback calls invalidate().
        if (screen == Screen.PLAYING || screen == Screen.HOME || houseAdVisible) postInvalidateOnAnimation();
    }

    private void paint(int color, Paint.Style style) { brush.setColor(color); brush.setStyle(style); }
    /**
     * Maps effect kinds 0–5 to fixed DTMF tones. Kind 0 is used for dig presses and climb starts,
     * 1 for an opened hole, 2 for a filled hole, 3 for traps and falls, 4 for kills and lost
     * lives, and 5 for starts and rewards. Kind 4 lasts 180 ms and the others 65 ms.
     */
    private void sfx(int kind) {
        if (!soundEnabled) return;
        int tone = kind==0 ? ToneGenerator.TONE_DTMF_5 : kind==1 ? ToneGenerator.TONE_DTMF_8 : kind==2 ? ToneGenerator.TONE_DTMF_3 : kind==3 ? ToneGenerator.TONE_DTMF_1 : kind==4 ? ToneGenerator.TONE_DTMF_9 : ToneGenerator.TONE_DTMF_6;
        tones.startTone(tone, kind==4 ? 180 : 65);
    }
    /**
     * Leaves the brush with the text alignment, size and typeface set; the shape helpers that
     * follow reset only colour and style through paint().
     */
    private void txt(Canvas c, String s, float x, float y, float size, int color, Paint.Align align) {
        brush.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD)); brush.setTextAlign(align);
        brush.setTextSize(size); paint(color, Paint.Style.FILL); c.drawText(s, x, y, brush);
    }
    /**
     * A filled rounded panel with a coloured outline and a centred label. The rectangles passed in
     * must match the Y bands tested in onTouchEvent, so moving a button means changing both
     * places.
     */
    private void button(Canvas c, RectF r, String label, int color) {
        paint(Color.rgb(13,28,49), Paint.Style.FILL); c.drawRoundRect(r, 20, 20, brush);
        paint(color, Paint.Style.STROKE); brush.setStrokeWidth(5f); c.drawRoundRect(r, 20, 20, brush);
        txt(c, label, r.centerX(), r.centerY()+12, 31, Color.WHITE, Paint.Align.CENTER);
    }

    /**
     * Draws a faint accent shadow offset by (4,5), then the panel and outline, then a round icon
     * 98 units left of centre. The first network gets a simple face drawn from shapes, and the
     * other gets two offset note glyphs in cyan and pink.
     */
    private void drawSocialButton(Canvas c, RectF r, boolean discord) {
        int accent = discord ? Color.rgb(111,140,255) : PINK;
        paint(Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent)),
                Paint.Style.FILL);
        c.drawRoundRect(new RectF(r.left+4, r.top+5, r.right+4, r.bottom+5), 24, 24, brush);
        paint(Color.rgb(13,28,49), Paint.Style.FILL);
        c.drawRoundRect(r, 24, 24, brush);
        paint(accent, Paint.Style.STROKE); brush.setStrokeWidth(5f);
        c.drawRoundRect(r, 24, 24, brush);

        float iconX=r.centerX()-98f, iconY=r.centerY();
        paint(Color.argb(64, Color.red(accent), Color.green(accent), Color.blue(accent)),
                Paint.Style.FILL);
        c.drawCircle(iconX, iconY, 43f, brush);
        if (discord) {
            paint(Color.WHITE, Paint.Style.FILL);
            c.drawRoundRect(new RectF(iconX-38f, iconY-22f, iconX+38f, iconY+22f),
                    20f, 20f, brush);
            paint(Color.rgb(13,28,49), Paint.Style.FILL);
            c.drawCircle(iconX-14f, iconY+1f, 5f, brush);
            c.drawCircle(iconX+14f, iconY+1f, 5f, brush);
            paint(accent, Paint.Style.STROKE); brush.setStrokeWidth(4f);
            c.drawArc(new RectF(iconX-48f, iconY-29f, iconX+48f, iconY+34f),
                    28f, 124f, false, brush);
            txt(c,"DISCORD",r.centerX()+34f,iconY+10f,29f,Color.WHITE,Paint.Align.CENTER);
        } else {
            txt(c,"♪",iconX+5f,iconY+24f,70f,CYAN,Paint.Align.CENTER);
            txt(c,"♪",iconX-3f,iconY+18f,70f,PINK,Paint.Align.CENTER);
            txt(c,"TIKTOK",r.centerX()+34f,iconY+10f,29f,Color.WHITE,Paint.Align.CENTER);
        }
    }

    /**
     * The order sets the layering: backdrop, animated streaks, title, status lines, the art frame,
     * then the buttons at the Y bands that onTouchEvent tests. The update button is drawn only
     * after checkForUpdate has found a newer version.
     */
    private void drawHome(Canvas canvas) {
        drawHomeBackdrop(canvas);
        drawShootingStars(canvas, System.currentTimeMillis());
        txt(canvas,"THESPACE",540,220,82,CYAN,Paint.Align.CENTER);
        txt(canvas,"PANIC",540,310,108,PINK,Paint.Align.CENTER);
        drawHomeSettingsGear(canvas);
        txt(canvas,"ARCADE VERTICAL DE EXCAVACIÓN",540,370,24,Color.LTGRAY,Paint.Align.CENTER);
        if (!finalReason.isEmpty()) txt(canvas,"ÚLTIMA PARTIDA: "+finalReason+" · "+pad(score,6),540,415,22,GOLD,Paint.Align.CENTER);
        // The status line and the account button have three states: verified, no registration yet,
        // or a pending registration while the player uses a guest name.
        String account = accountVerified ? "PILOTO VERIFICADO: "+accountName :
                pendingName.isEmpty() ? "REGISTRA TU PILOTO · +20 ★ DE REGALO AL ACTIVARLO" :
                        "ACTIVA EL CORREO DE "+pendingName+" · AHORA JUEGAS COMO "+accountName;
        txt(canvas,account,540,450,20,accountVerified ? CYAN : GOLD,Paint.Align.CENTER);
        if (System.currentTimeMillis()<noticeUntil) txt(canvas,notice,540,482,21,Color.WHITE,Paint.Align.CENTER);
        drawHomeArt(canvas);
        button(canvas,new RectF(145,1010,935,1100),"JUGAR · "+GAME_COST+" ★",CYAN);
        button(canvas,new RectF(145,1120,935,1210),"ARCADE CLÁSICO · 3 VIDAS · OXÍGENO",PINK);
        button(canvas,new RectF(145,1230,935,1320),"ESTRELLAS · "+stars+" ★",GOLD);
        button(canvas,new RectF(145,1340,935,1430),accountVerified ? "PILOTO · "+accountName+" ✓" :
                pendingName.isEmpty() ? "REGISTRAR PILOTO · +20 ★" :
                        "REENVIAR ACTIVACIÓN · "+pendingName,CYAN);
        button(canvas,new RectF(145,1450,935,1540),"RANKING MUNDIAL",Color.rgb(128,180,255));
        drawSocialButton(canvas,new RectF(115,1560,525,1650), true);
        drawSocialButton(canvas,new RectF(555,1560,965,1650), false);
        if (updateAvailable) button(canvas,new RectF(115,1665,965,1750),
                "HAY UNA NUEVA VERSIÓN"+(availableVersionName.isEmpty()?"":" "+availableVersionName)+" · ACTUALIZAR",GOLD);

        txt(canvas,"2.000 puntos y cada +500: +5 ★",540,1780,24,GOLD,Paint.Align.CENTER);
        txt(canvas,"CAVAR requiere tres pulsaciones · RELLENAR encadena caídas",540,1820,21,Color.LTGRAY,Paint.Align.CENTER);
        txt(canvas,dailyCompleted ? "RETO DE HOY COMPLETADO · +"+REWARD_STARS+" ★" :
                "RETO DE HOY: "+pad(dailyTarget,4)+" PUNTOS · +"+REWARD_STARS+" ★",
                540,1860,22,dailyCompleted ? CYAN : Color.WHITE,Paint.Align.CENTER);
        txt(canvas,"INSIGNIA: "+badgeName(),540,1895,19,badgeColor(),Paint.Align.CENTER);
    }

    /**
     * Without a decoded backdrop bitmap it falls back to a solid fill; otherwise it covers the
     * canvas with the image and dims it with a translucent overlay so the text stays readable.
     */
    private void drawHomeBackdrop(Canvas canvas) {
        if (homeBackdrop == null) {
            paint(Color.rgb(4,8,19), Paint.Style.FILL);
            canvas.drawRect(0,0,W,H,brush);
            return;
        }
        drawBitmapCover(canvas, homeBackdrop, new RectF(0,0,W,H));
        paint(Color.argb(92, 0, 4, 20), Paint.Style.FILL);
        canvas.drawRect(0,0,W,H,brush);
    }

    /**
     * Crops the bitmap around its centre to the target's aspect ratio, like a "cover" fit, so it
     * fills the target without stretching. For a 1000×1000 bitmap and a 0.5625 target, bitmapRatio
     * 1 > 0.5625, so the crop width is round(1000*0.5625) = 563, left = 218, and the source is
     * 218..781 horizontally.
     */
    private void drawBitmapCover(Canvas canvas, Bitmap bitmap, RectF target) {
        float bitmapRatio = bitmap.getWidth() / (float) bitmap.getHeight();
        float targetRatio = target.width() / target.height();
        Rect source;
        if (bitmapRatio > targetRatio) {
            int cropped = Math.round(bitmap.getHeight() * targetRatio);
            int left = (bitmap.getWidth() - cropped) / 2;
            source = new Rect(left, 0, left + cropped, bitmap.getHeight());
        } else {
            int cropped = Math.round(bitmap.getWidth() / targetRatio);
            int top = (bitmap.getHeight() - cropped) / 2;
            source = new Rect(0, top, bitmap.getWidth(), top + cropped);
        }
        paint(Color.WHITE, Paint.Style.FILL);
        canvas.drawBitmap(bitmap, source, target, brush);
    }

    /**
     * Nine streaks, each with its own period of 1700 + 130*i ms and a phase offset of 0.137*i.
     * Over one period a streak travels 1340 units right and 330 down, then wraps back. Its start
     * position comes from fixed modular offsets, so the pattern only depends on the clock.
     */
    private void drawShootingStars(Canvas canvas, long now) {
        paint(Color.argb(225,190,245,255), Paint.Style.STROKE);
        brush.setStrokeWidth(5f);
        for (int i = 0; i < 9; i++) {
            float phase = ((now / (1700f + i * 130f)) + i * 0.137f) % 1f;
            float startX = -110f + (i * 113 % 180) + phase * 1340f;
            float startY = 115f + (i * 173 % 960) + phase * 330f;
            float length = 46f + (i % 3) * 18f;
            canvas.drawLine(startX, startY, startX - length, startY - length * 0.38f, brush);
        }
        // The stroke width is reset because later helpers draw with the shared brush and some of
        // them do not set their own width.
        brush.setStrokeWidth(1f);
    }

    /**
     * Clips to the rounded frame before drawing the image so the bitmap corners don't overhang,
     * then restores the canvas so later drawing isn't clipped; the caption band and outline are
     * drawn on top.
     */
    private void drawHomeArt(Canvas canvas) {
        RectF art = new RectF(82,495,998,970);
        paint(Color.rgb(5,11,29), Paint.Style.FILL);
        canvas.drawRoundRect(art,28,28,brush);
        if (homeBackdrop != null) {
            canvas.save();
            android.graphics.Path clip = new android.graphics.Path();
            clip.addRoundRect(art,26,26,android.graphics.Path.Direction.CW);
            canvas.clipPath(clip);
            drawBitmapCover(canvas, homeBackdrop, art);
            paint(Color.argb(34, 0, 3, 18), Paint.Style.FILL);
            canvas.drawRect(art,brush);
            canvas.restore();
        }
        paint(Color.argb(180,4,8,24), Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(art.left,art.bottom-62,art.right,art.bottom),0,0,brush);
        paint(CYAN, Paint.Style.STROKE);
        brush.setStrokeWidth(5f);
        canvas.drawRoundRect(art,28,28,brush);
        txt(canvas,"MUNDO DE THESPACE PANIC",540,940,21,Color.WHITE,Paint.Align.CENTER);
    }

    /**
     * Visual only: the matching touch test in onTouchEvent is x ≥ 900 with y in 40..190, which is
     * larger than the drawn circle of radius 54.
     */
    private void drawHomeSettingsGear(Canvas canvas) {
        float cx = 968f, cy = 105f;
        paint(Color.rgb(11,25,45), Paint.Style.FILL);
        canvas.drawCircle(cx,cy,54f,brush);
        paint(CYAN, Paint.Style.STROKE);
        brush.setStrokeWidth(4f);
        canvas.drawCircle(cx,cy,54f,brush);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            canvas.drawLine(cx + (float) Math.cos(angle) * 27f, cy + (float) Math.sin(angle) * 27f,
                    cx + (float) Math.cos(angle) * 39f, cy + (float) Math.sin(angle) * 39f,brush);
        }
        canvas.drawCircle(cx,cy,17f,brush);
        txt(canvas,"AJUSTES",cx,cy+73f,16f,CYAN,Paint.Align.CENTER);
    }

    /**
     * Advances the simulation from inside the draw pass, then draws the stage. dt is capped at
     * 0.05 s, so a long gap between frames moves things by at most 50 ms. While paused, the pause
     * timestamp stands in for the clock, so every timer on screen appears frozen.
     */
    private void drawGame(Canvas canvas) {
        long now = System.currentTimeMillis();
        // lastFrame = 0 is the marker that beginStage and exitPausedGameToMenu set; the first
        // frame after it gets dt = 0.
        if (lastFrame == 0) lastFrame = now;
        long gameNow = paused ? pausedAt : now;
        if (!paused) {
            float dt = Math.min(.05f, (now - lastFrame) / 1000f); lastFrame = now;
            update(dt, gameNow);
        } else {
            // Keeping lastFrame current while paused stops the first frame after resuming from
            // seeing the whole pause as one huge step.
            lastFrame = now;
        }
        drawHud(canvas, gameNow);
        // Drawing order sets the layering: platforms, ladders, dig marks and holes first, then
        // enemies and the hero on top, then controls, notices and the pause overlay last.
        for (int i=0;i<FLOORS;i++) drawPlatform(canvas,48,floorY[i],984,floorStyle[i],0);
        drawGroundLevelIndicator(canvas);
        for (Ladder ladder : ladders) drawLadder(canvas, ladder.x,floorY[ladder.below],floorY[ladder.above]);
        if (digStages>0) drawDigProgress(canvas);
        for (Hole h : holes) drawHole(canvas,h);
        for (Enemy e : enemies) {
            float enemyY = enemyRenderY(e, gameNow);
            drawEnemyPoints(canvas,e.x,enemyY,e.kind);
            drawEnemy(canvas,e.x,enemyY,e.kind,e.buried,e.evolution,e.damageTaken,e.maxHealth);
        }
        drawHero(canvas, playerX, playerY);
        drawPilotName(canvas, playerX, playerY - 78);
        drawControls(canvas);
        if (gameNow < noticeUntil) txt(canvas,notice,540,268,27,Color.WHITE,Paint.Align.CENTER);
        if (paused) drawPauseOverlay(canvas);
    }

    /**
     * Score, stage, lives, the world record, the oxygen gauge and stars. The bonus shown is oxygen
     * * 10, the same amount nextStage pays when the stage is cleared.
     */
    private void drawHud(Canvas canvas, long now) {
        txt(canvas,"1ST",58,58,28,Color.rgb(50,255,205),Paint.Align.LEFT);
        txt(canvas,pad(score,6),58,100,42,CYAN,Paint.Align.LEFT);
        txt(canvas,"NIVEL "+stage,1022,100,31,PINK,Paint.Align.RIGHT);
        String heart = ""; for (int i=0;i<lives;i++) heart += "♟ ";
        txt(canvas,heart,58,151,27,Color.rgb(255,246,142),Paint.Align.LEFT);
        int oxygen = oxygenRemainingSeconds(now);
        // Fraction of oxygen left, used for the colour bands and the bar width. With 60 of 120
        // seconds left the ratio is 0.5, which falls in the gold band because the pale band needs
        // more than 0.5.
        float ratio = oxygen / (float) oxygenLimitSeconds;

        // Marcador central: récord mundial y bonificación de oxígeno por segundo.
        txt(canvas,"RÉCORD MUNDIAL",540,42,18,GOLD,Paint.Align.CENTER);
        txt(canvas,worldLeaderLabel(),540,69,23,Color.WHITE,Paint.Align.CENTER);
        int timeBonus = Math.max(0, oxygen * 10);
        txt(canvas,"BONUS "+pad(timeBonus,4),540,106,23,Color.rgb(255,244,150),Paint.Align.CENTER);
        drawBottomOxygen(canvas,oxygen,ratio);
        drawPauseButton(canvas);
        txt(canvas,unlimitedStarsOnThisDevice?"★ ∞":"★ "+stars,1022,151,28,GOLD,Paint.Align.RIGHT);
    }

    /**
     * loadWorldRanking stores rows sorted by score, highest first, so index 0 is the leader; a
     * missing name shows as "PILOTO" and long names are cut to 15 characters.
     */
    private String worldLeaderLabel() {
        if (worldRanking.isEmpty()) return "SIN RÉCORD AÚN";
        RankingEntry leader = worldRanking.get(0);
        String name = leader.name == null ? "PILOTO" : leader.name;
        if (name.length() > 15) name = name.substring(0, 15);
        return name + " · " + pad(leader.score,6);
    }

    /**
     * The time text turns red once the ratio is 0.25 or less; the bar is pale yellow above 0.5,
     * gold above 0.25 and red below, and its width scales with the ratio.
     */
    private void drawBottomOxygen(Canvas c, int oxygen, float ratio) {
        RectF gauge = new RectF(210,1260,870,1360);
        paint(Color.argb(225,8,18,35), Paint.Style.FILL);
        c.drawRoundRect(gauge,18,18,brush);
        paint(CYAN, Paint.Style.STROKE); brush.setStrokeWidth(4f);
        c.drawRoundRect(gauge,18,18,brush);
        txt(c,"OXÍGENO",265,1298,28,Color.WHITE,Paint.Align.LEFT);
        txt(c,formatTime(oxygen),815,1298,34,ratio>.25f?GOLD:Color.rgb(255,82,90),Paint.Align.RIGHT);

        RectF track = new RectF(255,1315,825,1342);
        paint(Color.rgb(76,24,34), Paint.Style.FILL); c.drawRoundRect(track,8,8,brush);
        paint(ratio>.5f?Color.rgb(251,238,142):ratio>.25f?GOLD:Color.rgb(255,72,82), Paint.Style.FILL);
        c.drawRoundRect(new RectF(track.left, track.top, track.left + track.width()*ratio, track.bottom),8,8,brush);
        paint(Color.WHITE, Paint.Style.STROKE); brush.setStrokeWidth(2f); c.drawRoundRect(track,8,8,brush);
    }

    /**
     * Places the stage label at whichever of five fixed spots is farthest from both the player and
     * every ladder standing on the bottom floor. With the player at 530 and one such ladder at
     * 540, spot 150 scores 380 and spot 930 scores 390, so the label goes at 930.
     */
    private void drawGroundLevelIndicator(Canvas c) {
        float lane = floorY[5];
        float[] spots = {150,330,540,750,930};
        float x = spots[0], widest = -1;
        for (float candidate : spots) {
            float clearance = Math.abs(candidate-playerX);
            for (Ladder ladder : ladders) if (ladder.below == 5) clearance = Math.min(clearance, Math.abs(candidate-ladder.x));
            if (clearance > widest) { widest = clearance; x = candidate; }
        }
        paint(Color.rgb(4,58,57), Paint.Style.FILL);
        c.drawRoundRect(new RectF(x-82,lane+2,x+82,lane+23),7,7,brush);
        txt(c,"NIVEL "+stage,x,lane+19,18,GOLD,Paint.Align.CENTER);
    }

    /**
     * Its rectangle matches inPauseButton; the glyph changes between pause and play.
     */
    private void drawPauseButton(Canvas c) {
        RectF button = new RectF(920,1390,1035,1450);
        paint(Color.rgb(13,31,54), Paint.Style.FILL);
        c.drawRoundRect(button,15,15,brush);
        paint(PINK, Paint.Style.STROKE); brush.setStrokeWidth(4f);
        c.drawRoundRect(button,15,15,brush);
        txt(c,paused?"▶":"Ⅱ",button.centerX(),button.centerY()+13,38,Color.WHITE,Paint.Align.CENTER);
    }

    /**
     * The panel buttons use the same rectangles as inResumeButton and inExitToMenuButton.
     */
    private void drawPauseOverlay(Canvas c) {
        paint(Color.argb(210,3,9,24), Paint.Style.FILL); c.drawRect(0,0,W,H,brush);
        paint(Color.rgb(13,31,54), Paint.Style.FILL); c.drawRoundRect(new RectF(125,620,955,1150),30,30,brush);
        paint(CYAN, Paint.Style.STROKE); brush.setStrokeWidth(5f); c.drawRoundRect(new RectF(125,620,955,1150),30,30,brush);
        txt(c,"PAUSA",540,735,72,CYAN,Paint.Align.CENTER);
        txt(c,"EL JUEGO Y EL OXÍGENO ESTÁN DETENIDOS",540,800,24,Color.WHITE,Paint.Align.CENTER);
        button(c,new RectF(230,870,850,970),"REANUDAR",PINK);
        button(c,new RectF(230,1010,850,1110),"SALIR AL MENÚ",CYAN);
    }

    /**
     * Draws a dark base strip, then 86-unit tiles every 93 units, with the last tile clipped to
     * the platform's end. Across 984 units starting at 48 that makes 11 tiles, and the last one is
     * cut at 1032.
     */
    private void drawPlatform(Canvas c, float x, float y, float w, int glow, float scroll) {
        int color = Color.rgb(0,229,170);

        paint(Color.rgb(0,82,73), Paint.Style.FILL);
        c.drawRect(x + scroll - 4, y - 3, x + scroll + w + 4, y + 29, brush);
        for (float i=x+scroll;i<x+scroll+w;i+=93) {
            float end=Math.min(x + scroll+w,i+86); paint(color,Paint.Style.FILL);
            c.drawRect(i,y,end,y+25,brush);
            paint(Color.rgb(62,255,205),Paint.Style.FILL); c.drawRect(i+3,y+3,end-2,y+8,brush);
            paint(Color.rgb(0,104,91),Paint.Style.STROKE); brush.setStrokeWidth(2); c.drawRect(i,y,end,y+25,brush);
        }
    }

    /**
     * Callers pass the lower floor's baseline as top and the upper floor's as bottom, so top has
     * the larger Y. Rungs run from bottom+14 upward every 19 units; between floors 5 and 4 (1190
     * and 1030) that gives 8 rungs.
     */
    private void drawLadder(Canvas c, float x, float top, float bottom) {
        paint(PINK, Paint.Style.STROKE); brush.setStrokeWidth(9);
        c.drawLine(x-20,top,x-20,bottom,brush); c.drawLine(x+20,top,x+20,bottom,brush);
        brush.setStrokeWidth(5); for (float y=bottom+14;y<top;y+=19) c.drawLine(x-20,y,x+20,y,brush);
    }

    /**
     * One slash per press already made on the current dig spot, 19 units apart, plus an "n/3"
     * counter.
     */
    private void drawDigProgress(Canvas c) {
        float y=floorY[digFloor]; paint(GOLD, Paint.Style.STROKE); brush.setStrokeWidth(5);
        for (int i=0;i<digStages;i++) c.drawLine(digX-28+i*19,y-7,digX-12+i*19,y+11,brush);
        txt(c,digStages+"/3",digX,y-22,18,GOLD,Paint.Align.CENTER);
    }

    /**
     * The outline colour shows the hole's state: pink while an enemy is trapped in it, brown once
     * it has been filled, and gold while it is open.
     */
    private void drawHole(Canvas c, Hole h) {
        paint(Color.rgb(3,7,12),Paint.Style.FILL); c.drawOval(new RectF(h.x-37,floorY[h.floor]-8,h.x+37,floorY[h.floor]+19),brush);
        paint(h.occupied ? PINK : h.filled ? Color.rgb(125,90,73) : GOLD,Paint.Style.STROKE); brush.setStrokeWidth(3); c.drawOval(new RectF(h.x-37,floorY[h.floor]-8,h.x+37,floorY[h.floor]+19),brush);
    }

    /**
     * Positions are snapped to a 4-unit grid for a blocky look. Every animation here runs on the
     * wall clock, not on game time, so limbs keep moving even while paused.
     */
    private void drawHero(Canvas canvas, float x, float y) {
        long now = System.currentTimeMillis();
        // Ajusta la posición a una rejilla de 4 unidades.
        x = Math.round(x / 4f) * 4f;
        y = Math.round(y / 4f) * 4f;

        int red = Color.rgb(232,45,40), shirt = Color.WHITE, trousers = Color.rgb(18,31,39);
        boolean digging = digStages > 0 && digFloor == playerFloor;

        // While digging on the hero's floor the tool rises and falls every 105 ms.
        float armLift = digging && (now / 105) % 2 == 0 ? 10 : 2;
        boolean moving = now < walkAnimUntil && !digging && !climbing;
        // The leg offset alternates every 95 ms. It runs while climbing, or for 180 ms after each
        // walk() call, and is 0 when standing.
        int step = climbing ? ((now / 95) % 2 == 0 ? 7 : -7) : !moving ? 0 : ((now / 95) % 2 == 0 ? 6 : -6);
        paint(shirt, Paint.Style.FILL);

        canvas.drawRect(x-18,y-52,x+18,y-24,brush);
        canvas.drawRect(x-23,y-47,x+23,y-29,brush);
        paint(trousers, Paint.Style.FILL);
        canvas.drawRect(x-9,y-43,x+12,y-32,brush);
        paint(red, Paint.Style.FILL);
        canvas.drawRect(x-18,y-22,x+18,y+8,brush);

        // Piernas y botas desplazadas en sentidos opuestos según el paso.
        paint(shirt, Paint.Style.FILL);
        canvas.drawRect(x-16,y+8,x-3,y+27+step,brush);
        canvas.drawRect(x+3,y+8,x+16,y+27-step,brush);
        paint(Color.rgb(236,51,45), Paint.Style.FILL);
        canvas.drawRect(x-18,y+25+step,x-3,y+32+step,brush);
        canvas.drawRect(x+3,y+25-step,x+18,y+32-step,brush);

        // Ojo orientado según la dirección del piloto.
        float eyeX = x + facing*20;
        // The hands take the place of the eye on the ladder, and the beam and tool below are
        // skipped while climbing.
        if (climbing) {
            // En la escalera se dibujan las manos en lugar del ojo.
            paint(shirt, Paint.Style.FILL);
            canvas.drawRect(x-30,y-23+step,x-18,y-5+step,brush);
            canvas.drawRect(x+18,y-23-step,x+30,y-5-step,brush);
        } else {
            paint(shirt, Paint.Style.FILL);
            canvas.drawRect(eyeX-7,y-14,eyeX+7,y+3,brush);
        }

        if (digging) {
            paint(GOLD, Paint.Style.FILL);
            canvas.drawRect(eyeX-4,y-2,eyeX+4,y+25+armLift,brush);
            canvas.drawRect(eyeX-14,y+22+armLift,eyeX+14,y+28+armLift,brush);
        } else if (!climbing) {
            float beamEnd = eyeX+facing*30;
            paint(GOLD, Paint.Style.FILL);
            canvas.drawRect(Math.min(eyeX,beamEnd),y-8,Math.max(eyeX,beamEnd),y-2,brush);
        }
    }

    /**
     * Falls back to "PILOTO" when no name is set. The text is measured with the same size and
     * typeface that txt uses, and the label is capped at 155 units either side.
     */
    private void drawPilotName(Canvas c, float x, float y) {
        String label = accountName.isEmpty() ? "PILOTO" : accountName;
        brush.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        brush.setTextSize(18f);
        float half = Math.min(155f, brush.measureText(label)/2f+12f);
        paint(Color.argb(205,5,15,35), Paint.Style.FILL);
        c.drawRoundRect(new RectF(x-half,y-20,x+half,y+6),9,9,brush);
        txt(c,label,x,y,18f,Color.WHITE,Paint.Align.CENTER);
    }

    /**
     * A trapped enemy is drawn as a brown head with two eyes and nothing else. Otherwise the body
     * colour comes from maxHealth, and the health bar is drawn first in both cases.
     */
    private void drawEnemy(Canvas c, float x, float y, int kind, boolean trapped, int evolution, int damageTaken, int maxHealth) {
        drawEnemyHealth(c,x,y-28,maxHealth,damageTaken);
        int body = enemyBodyColor(maxHealth,evolution);
        if (trapped) { paint(Color.rgb(127,77,58),Paint.Style.FILL); c.drawCircle(x,y+6,22,brush); paint(Color.WHITE,Paint.Style.FILL); c.drawCircle(x-8,y-2,5,brush); c.drawCircle(x+8,y-2,5,brush); return; }
        paint(body,Paint.Style.FILL); c.drawRect(x-28,y-25,x+28,y+5,brush);
        c.drawRect(x-34,y-16,x+34,y+6,brush);
        paint(body, Paint.Style.FILL); c.drawRect(x-22,y+4,x-12,y+18,brush); c.drawRect(x+12,y+4,x+22,y+18,brush);
        paint(body, Paint.Style.FILL); c.drawRect(x-20,y-40,x-14,y-24,brush); c.drawRect(x+14,y-40,x+20,y-24,brush);
        paint(Color.WHITE,Paint.Style.FILL); c.drawRect(x-18,y-20,x-5,y-9,brush); c.drawRect(x+5,y-20,x+18,y-9,brush);
        paint(Color.rgb(8,14,31),Paint.Style.FILL); c.drawRect(x-14,y-17,x-8,y-11,brush); c.drawRect(x+8,y-17,x+14,y-11,brush);
    }

    private void drawEnemyPoints(Canvas canvas, float x, float y, int kind) {
        String label = enemyPointValue(kind)+" PTS";
        brush.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        brush.setTextSize(15f);
        float half = brush.measureText(label)/2f+8f;
        paint(Color.argb(210,5,15,35), Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(x-half,y-67,x+half,y-45),7,7,brush);
        txt(canvas,label,x,y-50,15,GOLD,Paint.Align.CENTER);
    }

    /**
     * Health is maxHealth minus damage, clamped to 0..maxHealth, and is displayed multiplied by
     * 100. With maxHealth 3 and 1 damage, health is 2; 2*3 = 6 ≤ 6 picks gold, the bar is 40 of 60
     * units, and the label reads "HP 200/300".
     */
    private void drawEnemyHealth(Canvas canvas, float x, float y, int maxHealth, int damageTaken) {
        maxHealth = Math.max(1,maxHealth);
        int health = Math.max(0,maxHealth-Math.min(maxHealth,damageTaken));
        float left = x-30, top = y-53, width = 60;
        paint(Color.rgb(8,14,31), Paint.Style.FILL);
        canvas.drawRect(left-2,top-2,left+width+2,top+9,brush);
        int healthBar = health*3 <= maxHealth ? Color.rgb(255,76,93) : health*3 <= maxHealth*2 ? GOLD : Color.rgb(95,255,161);
        paint(healthBar, Paint.Style.FILL);
        canvas.drawRect(left,top,left+width*health/maxHealth,top+5,brush);
        txt(canvas,"HP "+(health*100)+"/"+(maxHealth*100),x,top-6,13,Color.WHITE,Paint.Align.CENTER);
    }

    /**
     * Colour depends only on maxHealth: blue for 3 or more, green for 2, red otherwise.
     */
    private int enemyBodyColor(int maxHealth, int evolution) {
        if (maxHealth >= 3) return Color.rgb(62,146,255);
        if (maxHealth == 2) return Color.rgb(82,246,98);
        return Color.rgb(255,61,50);
    }

    private void drawPower(Canvas c, float x, float y, int kind) {
        paint(kind==SPEED?GOLD:kind==FREEZE?Color.rgb(120,220,255):kind==SHIELD?CYAN:kind==OXYGEN?Color.rgb(112,255,185):PINK,Paint.Style.FILL);
        c.drawCircle(x,y,20,brush); txt(c,kind==SPEED?"»":kind==FREEZE?"❄":kind==SHIELD?"S":kind==OXYGEN?"O2":"⚒",x,y+8,kind==OXYGEN?15:23,Color.rgb(6,16,31),Paint.Align.CENTER);
    }

    /**
     * The knob follows the finger but its offset from the pad centre is clamped to 78 units; a
     * drag 120 units to the right draws the knob 78 units right. The dig and fill buttons here use
     * the rectangles tested by inDigButton and inFillButton.
     */
    private void drawControls(Canvas c) {
        if (!useTouchPad) { drawCursorControls(c); return; }
        float cx=220,cy=1625; paint(Color.rgb(13,35,59),Paint.Style.FILL); c.drawCircle(cx,cy,125,brush); paint(CYAN,Paint.Style.STROKE); brush.setStrokeWidth(5); c.drawCircle(cx,cy,125,brush);
        txt(c,"↑",cx,cy-72,36,Color.WHITE,Paint.Align.CENTER); txt(c,"↓",cx,cy+94,36,Color.WHITE,Paint.Align.CENTER); txt(c,"←",cx-77,cy+12,36,Color.WHITE,Paint.Align.CENTER); txt(c,"→",cx+77,cy+12,36,Color.WHITE,Paint.Align.CENTER);
        float dx=padActive?padX-cx:0, dy=padActive?padY-cy:0, len=(float)Math.sqrt(dx*dx+dy*dy); if(len>78){dx*=78/len; dy*=78/len;}
        paint(CYAN,Paint.Style.FILL); c.drawCircle(cx+dx,cy+dy,38,brush);
        String direction = facing < 0 ? "←" : "→";
        button(c,new RectF(500,1510,1035,1615),"CAVAR "+direction+" · 3 PULSOS",GOLD);
        button(c,new RectF(500,1640,1035,1745),"DESCAVAR / RELLENAR "+direction,PINK);
        txt(c,"Toca una escalera y pulsa ↑/↓ · Una planta por tramo",540,1820,21,Color.LTGRAY,Paint.Align.CENTER);
    }

    /**
     * Cursor mode draws four direction buttons whose rectangles match setCursorButton, and moves
     * dig and fill to the row below.
     */
    private void drawCursorControls(Canvas c) {
        button(c,new RectF(35,1490,235,1595),"←",CYAN);
        button(c,new RectF(255,1490,455,1595),"→",CYAN);
        button(c,new RectF(555,1490,715,1595),"↑",PINK);
        button(c,new RectF(735,1490,895,1595),"↓",PINK);
        String direction = facing < 0 ? "←" : "→";
        button(c,new RectF(35,1630,515,1740),"CAVAR "+direction+" · 3 PULSOS",GOLD);
        button(c,new RectF(565,1630,1045,1740),"DESCAVAR / RELLENAR "+direction,PINK);
        txt(c,"Escalera: pulsa ↑/↓ · Z cava · X rellena",540,1820,21,Color.LTGRAY,Paint.Align.CENTER);
    }

    /**
     * One simulation step. Order matters: oxygen runs out first, then the climb or walk, then the
     * fall check, then hole expiry, then enemies. Any life loss returns at once because loseLife
     * may have reset the stage or ended the run.
     */
    private void update(float dt, long now) {
        if (oxygenRemainingSeconds(now) <= 0) { loseLife("OXÍGENO AGOTADO"); return; }
        int climbDirection = climbInputDirection();
        if (climbing) {
            // The climb is upward when the destination's standing height is above the hero's
            // current Y.
            boolean upward = floorY[climbDestinationFloor]-12 < playerY;
            // Once a climb starts it carries on with no input held. Input in the same direction
            // keeps it going, and opposite input flips the destination first and then moves.
            if (climbDirection == 0 || (upward && climbDirection < 0) || (!upward && climbDirection > 0))
                advanceClimb(dt, now);
            else if (climbDirection != 0) {
                reverseClimb();
                advanceClimb(dt, now);
            }
        } else {
            // Walking and starting a climb are blocked while a dig is in progress; the third press
            // or a reset in startDig frees the hero.
            if (digStages==0) {
                float speed = playerWalkSpeed() * dt;
                // The pad moves the hero only when the knob is more than 25 units left or right of
                // the pad centre, at the fixed walk speed whatever the drag distance.
                if (useTouchPad && padActive) {
                    float offset = padX-220f;
                    if (Math.abs(offset)>25) walk(offset<0?-1:1,speed);
                }
                // Physical keys take priority over on-screen cursor buttons, and with both left
                // and right keys held the hero walks left.
                if (!useTouchPad || keyboardLeft || keyboardRight || keyboardUp || keyboardDown) {
                    boolean leftKey = keyboardLeft || (!keyboardRight && cursorLeft);
                    boolean rightKey = keyboardRight || (!keyboardLeft && cursorRight);
                    if (leftKey || rightKey) walk(leftKey ? -1 : 1,speed);
                }
                // nextClimbAt throttles climbing: 280 ms after a failed attempt and 120 ms after
                // arriving on a floor.
                if (climbDirection != 0 && now >= nextClimbAt) beginClimb(climbDirection < 0, now);
            }
        }
        if (!climbing && checkPlayerFall(now)) return;
        // Iterates backwards so entries can be removed in place; an expiring hole first releases
        // any enemy trapped in it.
        for (int i=holes.size()-1;i>=0;i--) { Hole h=holes.get(i); if (now>h.expires) {releaseTrappedEnemy(h,now); holes.remove(i);} }
        for (int i=enemies.size()-1;i>=0;i--) {
            // An enemy with a scheduled defeat stays frozen until defeatAt, then destroyEnemy
            // removes it; the backward loop keeps this removal from skipping an element.
            Enemy e=enemies.get(i); if (e.defeatAt>0) { if (now>=e.defeatAt) destroyEnemy(e,now,e.fallDepth); continue; }
            // A moving enemy falls into the first open, unoccupied hole on its floor within 28
            // units; climbing enemies pass over holes.
            if (e.buried) continue; moveEnemy(e,dt,now); if (!e.climbing) for (Hole h:holes) if(!h.filled&&!h.occupied&&h.floor==e.floor&&Math.abs(h.x-e.x)<28){trapEnemy(e,h,now);break;}
            // Contact costs a life only when both are on the same floor, neither is climbing and
            // the enemy is not trapped.
            if (!climbing && !e.climbing && !e.buried && e.floor==playerFloor && Math.abs(e.x-playerX)<34) { loseLife("UN INVASOR TE ALCANZÓ"); return; }
        }
        // destroyEnemy is the only way enemies leave the list, so the stage ends once each enemy
        // has been dropped far enough.
        if (enemies.isEmpty()) nextStage(now);
    }

    /**
     * Drops the player through stacked unfilled holes within 25 units of their X, which includes
     * holes with an enemy in them. One floor is survivable and snaps the player onto the new
     * floor. A second floor, or running past the last floor, costs a life. For example, a hole
     * under the player on floor 3 with none below moves them to floor 4.
     */
    private boolean checkPlayerFall(long now) {
        int falls = 0;
        while (playerFloor < FLOORS) {
            Hole fatalHole = null;
            for (Hole hole : holes)
                if (!hole.filled && hole.floor == playerFloor && Math.abs(hole.x - playerX) < 25) {
                    fatalHole = hole;
                    break;
                }
            if (fatalHole == null) break;
            playerFloor++;
            falls++;
            if (falls >= 2 || playerFloor >= FLOORS) {
                loseLife("CAÍDA DE DOS NIVELES");
                return true;
            }
        }
        if (falls == 1) {
            playerY = floorY[playerFloor] - 12f;
            sfx(3);
            notice = "CAÍDA: 1 NIVEL";
            noticeUntil = now + 850L;
        }
        return false;
    }

    /**
     * A climbing enemy only slides its X toward the ladder; enemyRenderY works out its height from
     * the same progress. On the player's floor it walks toward the player; elsewhere it patrols
     * and bounces at X 70 and 1010.
     */
    private void moveEnemy(Enemy e,float dt,long now) {
        if (e.climbing) {
            float t=Math.min(1f,(float)(now-e.climbStartedAt)/e.climbDurationMs);
            e.x=e.climbStartX+(e.climbTargetX-e.climbStartX)*t;
            if (t>=1f) { e.floor=e.climbToFloor; e.x=e.climbTargetX; e.climbing=false; }
            return;
        }
        float base=e.speed*dt;
        if (e.floor==playerFloor) e.direction=playerX>=e.x?1:-1;
        e.x+=e.direction*base;if(e.x<70||e.x>1010)e.direction*=-1;
        // Off the player's floor it looks for a ladder at most every 430 ms, or every 610 ms for
        // scouts, and starts no new patrol decision while it waits.
        if (e.floor!=playerFloor && now>=e.nextMove) { enemyUseLadder(e); e.nextMove=now+(430+(e.kind==SCOUT?180:0)); }
    }

    /**
     * Picks the ladder nearest in X that leads one floor toward the player. It starts climbing if
     * that ladder is within 48 units; otherwise it turns toward it and checks again on its next
     * move.
     */
    private void enemyUseLadder(Enemy e) {
        boolean up=e.floor>playerFloor;Ladder best=null;float bestDistance=Float.MAX_VALUE;
        for(Ladder l:ladders){boolean can=up?l.canClimbUpFrom(e.floor):l.canClimbDownFrom(e.floor);float d=Math.abs(l.x-e.x);if(can&&d<bestDistance){best=l;bestDistance=d;}}
        if(best==null)return; if(bestDistance<48){
            e.climbing=true;e.climbFromFloor=e.floor;e.climbToFloor=up?e.floor-1:e.floor+1;e.climbStartX=e.x;e.climbTargetX=best.x;e.climbStartedAt=System.currentTimeMillis();
            // The climb time is the vertical distance at CLIMB_SPEED, with a 220 ms minimum; one
            // 160-unit floor takes round(160/130*1000) = 1231 ms.
            float vertical=Math.abs(floorY[e.climbFromFloor]-floorY[e.climbToFloor]);e.climbDurationMs=Math.max(220L,Math.round(vertical/CLIMB_SPEED*1000f));
        } else
        e.direction=best.x>e.x?1:-1;
    }

    /**
     * Interpolates between the two floors' baselines with the same progress value moveEnemy uses,
     * so the drawn position matches the X slide.
     */
    private float enemyRenderY(Enemy e, long now) {
        if (!e.climbing) return floorY[e.floor] - 19f;
        float t=Math.min(1f,(float)(now-e.climbStartedAt)/e.climbDurationMs);
        return floorY[e.climbFromFloor]+(floorY[e.climbToFloor]-floorY[e.climbFromFloor])*t-19f;
    }

    /**
     * Catching an enemy shortens the hole's lifetime to TRAPPED_HOLE_MS from now; if the player
     * doesn't fill it in time, releaseTrappedEnemy lets the enemy out evolved.
     */
    private void trapEnemy(Enemy e,Hole h,long now) { e.buried=true;e.trapHole=h;e.x=h.x;h.occupied=true;h.expires=now+TRAPPED_HOLE_MS;sfx(3);notice="INVASOR ATRAPADO · RELLENA EL HOYO";noticeUntil=now+1050; }

    /**
     * Removes the enemy and scores it by kind and by how many floors it fell. A hunter dropped 2
     * floors gives 600, and an overseer dropped 4 or more gives 2000. addScore may then grant
     * stars or a life.
     */
    private void destroyEnemy(Enemy e,long now,int depth) {
        enemies.remove(e);sfx(4);
        int points=e.kind==SCOUT?(depth>=4?800:depth==3?400:depth==2?200:100):e.kind==HUNTER?(depth>=4?1200:depth==3?900:depth==2?600:300):(depth>=4?2000:depth==3?1600:depth==2?1200:800);
        addScore(points);kills++;notice="+"+points+" · CAÍDA "+depth;noticeUntil=now+1200;
    }

    private boolean damageArmor(Enemy e,long now,int depth) {
        e.maxHealth=Math.max(3,e.maxHealth);
        e.damageTaken++;
        if(e.damageTaken>=3){destroyEnemy(e,now,depth);notice="BLINDAJE ROTO · 3/3 DAÑOS";noticeUntil=now+1300;return true;}
        e.buried=false;e.trapHole=null;e.floor=Math.min(FLOORS-1,e.floor);e.fallDepth=0;e.speed=Math.min(e.speed+22,240);e.direction*=-1;
        notice="ESCUDO DAÑADO "+e.damageTaken+"/3";noticeUntil=now+1150;
        return false;
    }

    private void activatePower(int kind,long now) {if(kind==OXYGEN){if(!endless)levelStart+=15000;notice=endless?"RESERVA DE OXÍGENO ASEGURADA":"OXÍGENO +15 SEGUNDOS";}else{powerKind=kind;powerUntil=now+7000;if(kind==SHIELD)shieldUntil=powerUntil;notice=kind==SPEED?"VELOCIDAD":kind==FREEZE?"INVASORES CONGELADOS":kind==SHIELD?"ESCUDO":"EXCAVACIÓN RÁPIDA";}noticeUntil=now+1400;}
    private int powerKind() { return System.currentTimeMillis()<powerUntil ? powerKind : -1; }
    private void spawnPower() {PowerUp p=new PowerUp();p.floor=(int)(Math.random()*FLOORS);p.x=120+(float)Math.random()*820;p.kind=(int)(Math.random()*5);powerUps.add(p);}

    /**
     * Refuses while a logout or login is in flight. Without enough stars it opens the store
     * instead of spending. Otherwise it charges GAME_COST, resets every per-run counter, refreshes
     * the world ranking for the HUD record, and starts stage 1.
     */
    private void startGame() {
        if (logoutPending || loginBusy) return;
        if (!unlimitedStarsOnThisDevice && stars < GAME_COST) {
            screen = Screen.STORE;
            invalidate();
            return;
        }
        addStars(-GAME_COST);
        sfx(5);
        score=0; stage=1; lives=3; combo=0; bestCombo=0; kills=0; nextReward=2000; nextLifeScore=3_000; resultRecorded = false; finalReason = "";
        clearControls();
        loadWorldRanking();
        beginStage(); screen=Screen.PLAYING; invalidate();
    }

    /**
     * Resets the per-stage state. The hero restarts at the bottom centre, the oxygen limit shrinks
     * with the stage, and min(8, stage+2) enemies are spawned; stage 3 gets 5 enemies and 116 s of
     * oxygen. lastFrame = 0 makes the first frame's step zero.
     */
    private void beginStage() {
        clearControls(); powerKind=-1; powerUntil=0;shieldUntil=0;combo=0;comboUntil=0;nextDigStageAt=0;nextClimbAt=0;walkAnimUntil=0;facing=1;playerFloor=FLOORS-1;playerX=530;playerY=floorY[playerFloor]-12;climbing=false;activeLadder=null;climbDestinationFloor=-1;climbSegmentFloor=-1;
        holes.clear();enemies.clear();powerUps.clear(); levelStart=System.currentTimeMillis(); lastFrame=0;
        configureStageLayout(); oxygenLimitSeconds=Math.max(MIN_OXYGEN_SECONDS, START_OXYGEN_SECONDS-(stage-1)*2);
        for(int i=0;i<FLOORS;i++)floorStyle[i]=0;
        int count=Math.min(8,stage+2); for(int i=0;i<count;i++) spawnEnemy(i);
    }

    /**
     * Builds 5 to 11 ladders, each at a distinct X, because the eleven slots are shuffled with
     * Fisher–Yates and used in order. The first five connect every pair of neighbouring floors, so
     * a complete route exists, and any extras join a random pair. The maximum count equals the
     * number of slots.
     */
    private void configureStageLayout() {
        ladders.clear();
        // FLOORS-1 + random*(FLOORS+1) gives 5 + 0..6, so the slot index can never run past the
        // eleven slots.
        int ladderCount = FLOORS - 1 + (int)(Math.random()*(FLOORS + 1));
        float[] slots = {90,180,270,360,450,540,630,720,810,900,990};
        for (int i = slots.length - 1; i > 0; i--) {
            int j = (int)(Math.random()*(i+1));
            float temp=slots[i]; slots[i]=slots[j]; slots[j]=temp;
        }
        int slot = 0;

        // Garantiza un itinerario vertical completo desde la planta inferior hasta la superior.
        for (int below = FLOORS - 1; below > 0; below--)
            addLadder(below, below - 1, slots[slot++]);

        while (ladders.size() < ladderCount) {
            int below = 1 + (int)(Math.random()*(FLOORS - 1));
            addLadder(below, below - 1, slots[slot++]);
        }
        notice = ladderCount+" ESCALERAS · UNA PLANTA POR ESCALERA";
        noticeUntil=System.currentTimeMillis()+1600;
    }

    private void addLadder(int below, int above, float x) {
        ladders.add(new Ladder(x, below, above));
    }

    /**
     * Kind depends on the stage: only scouts before stage 3, a hunter at every third index in
     * stages 3–4, and a 0,1,2 cycle from stage 5. Floors use i%5, so no enemy starts on the
     * player's bottom floor. X is 110 + (i*149)%860, so i = 6 gives 144. Speed grows with the
     * stage up to stage 12; an overseer at stage 5 moves at 112+44+25 = 181.
     */
    private void spawnEnemy(int i) {
        Enemy e=new Enemy();e.kind=stage>=5?i%3:stage>=3&&i%3==0?HUNTER:SCOUT;e.floor=i%(FLOORS-1);e.x=110+i*149%860;e.direction=i%2==0?1:-1;
        e.speed=112+e.kind*22+Math.min(stage,12)*5; e.dropsNeeded=e.kind+1; e.maxHealth=e.dropsNeeded; e.nextMove=System.currentTimeMillis()+2200; enemies.add(e);
    }

    /**
     * The notice is set after beginStage because configureStageLayout overwrites it with the
     * ladder count.
     */
    private void nextStage(long now) { int bonus = oxygenRemainingSeconds(now)*10; if(bonus>0)addScore(bonus); stage++; sfx(5); beginStage(); notice="NIVEL LIMPIO · +"+bonus+" BONUS"; noticeUntil=now+1600; }
    /**
     * The stage is rebuilt on each lost life. The notice is written after beginStage for the same
     * reason as in nextStage.
     */
    private void loseLife(String reason) { lives--; sfx(4); if(lives<=0)endRun(reason); else { beginStage(); notice=reason+" · VIDAS "+lives; noticeUntil=System.currentTimeMillis()+1800; } }
    /**
     * Shows the game-over screen. resultRecorded, which startGame resets, makes the badge, daily
     * challenge and save steps run once per run. Only verified accounts save locally, submit the
     * score and push progress; guests just see a notice.
     */
    private void endRun(String reason) {
        finalReason=reason; clearControls(); screen=Screen.GAME_OVER;
        if (!resultRecorded) {
            resultRecorded = true;
            unlockBadge();
            completeDailyChallenge();
            if (accountVerified) {
                saveResult(accountName);
                prefs.edit().putInt("pilot_best",Math.max(score,prefs.getInt("pilot_best",0))).apply();
                submitScore();
                syncProgress(false);
            } else {
                notice="PUNTUACIÓN LOCAL · ACTIVA TU PILOTO PARA EL RANKING MUNDIAL";
                noticeUntil=System.currentTimeMillis()+2500;
            }
        }
        invalidate();
    }

    /**
     * The while loop pays every threshold crossed in one jump. Going from 1900 to 2600 pays at
     * 2000 and 2500 for 10 stars and leaves nextReward at 3000.
     */
    private void addScore(int points) {
        score += points;
        while (score >= nextReward) {
            addStars(REWARD_STARS); notice = "+"+REWARD_STARS+" ★ por "+nextReward+" puntos";
            noticeUntil = System.currentTimeMillis()+1800; nextReward += 500;
        }
        if (score >= nextLifeScore) {
            lives++; notice = "+1 VIDA por "+nextLifeScore+" puntos";
            noticeUntil = System.currentTimeMillis()+1800; nextLifeScore = Integer.MAX_VALUE;
        }
    }
    /**
     * Clamps the balance at 0 and persists it. For a verified account it also keeps sync_delta,
     * the net change not yet confirmed by the server, and records sync_initial, the balance before
     * the first unsynced change. Every change then triggers syncProgress, which returns at once
     * for guests.
     */
    private void addStars(int amount) {
        // On the matched device, spending stars is skipped entirely while gains still count.
        if (unlimitedStarsOnThisDevice && amount < 0) return;
        int old=stars;stars=Math.max(0,stars+amount);SharedPreferences.Editor editor=prefs.edit().putInt("stars",stars);
        if(accountVerified){if(!prefs.contains("sync_initial"))editor.putInt("sync_initial",old);editor.putInt("sync_delta",prefs.getInt("sync_delta",0)+stars-old);}
        editor.apply();syncProgress(false);
    }
    private int oxygenRemainingSeconds(long now) {
        // Clamped to 0..oxygenLimitSeconds. With a 120 s limit and 30.5 s elapsed since
        // levelStart, this gives 90; pauses move levelStart forward so they don't count.
        return Math.max(0, Math.min(oxygenLimitSeconds, oxygenLimitSeconds-(int)((now-levelStart)/1000L)));
    }


    /**
     * The daily key is the local date as yyyyMMdd. The target cycles every 8 days of the year
     * through 1300..2700 in steps of 200; day 45 gives 45 % 8 = 5, so 2300.
     */
    private void refreshDailyChallenge() {
        Calendar calendar = Calendar.getInstance();
        dailyKey = String.format(Locale.US,"%04d%02d%02d",calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
        dailyTarget = 1_300 + (calendar.get(Calendar.DAY_OF_YEAR) % 8) * 200;
        dailyCompleted = dailyKey.equals(prefs.getString("daily_completed", ""));
    }

    private boolean grantNoAdDailyBonus() {
        refreshDailyChallenge();
        if (dailyKey.equals(prefs.getString("no_ad_bonus", ""))) return false;
        addStars(REWARD_STARS);
        prefs.edit().putString("no_ad_bonus", dailyKey).apply();
        return true;
    }

    /**
     * Refreshes the date first so a run that crosses midnight is checked against the new day; the
     * reward is paid once per date key.
     */
    private void completeDailyChallenge() {
        refreshDailyChallenge();
        if (dailyCompleted || score < dailyTarget) return;
        addStars(REWARD_STARS);
        dailyCompleted = true;
        prefs.edit().putString("daily_completed", dailyKey).apply();
        notice = "RETO DIARIO SUPERADO · +"+REWARD_STARS+" ★";
        noticeUntil = System.currentTimeMillis()+2300;
    }

    private int badgeColor() {
        if (pilotBadge>=3) return Color.rgb(255,105,220);
        if (pilotBadge==2) return Color.rgb(190,223,255);
        if (pilotBadge==1) return Color.rgb(228,157,64);
        return Color.rgb(255,176,42);
    }

    private String badgeName() {
        return pilotBadge>=3?"COMETA":pilotBadge==2?"PLATINO":pilotBadge==1?"BRONCE":"EXPLORADOR";
    }

    /**
     * Badges are 0–3 at 2000, 4000 and 8000 points, and the stored badge only ever goes up.
     */
    private void unlockBadge() {
        int level=score>=8_000?3:score>=4_000?2:score>=2_000?1:0;
        if (level>pilotBadge) {pilotBadge=level;prefs.edit().putInt("pilot_badge",pilotBadge).apply();notice="NUEVA INSIGNIA: "+badgeName();noticeUntil=System.currentTimeMillis()+2200;}
    }
    /**
     * Keeps a local top five as comma-separated "NAME|score" rows. Names are cleaned to letters,
     * digits, spaces, accented capitals, '_' and '-', so they can't contain the separators. A row
     * without '|' is read as a bare score named "PILOTO", and rows whose score fails to parse are
     * dropped. Stored "A|900,B|500" plus a 700 run saves 900, 700, 500.
     */
    private void saveResult(String name) {
        String cleanName = name == null ? "" :
                name.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9 ÑÁÉÍÓÚÜ_-]", "");
        if (cleanName.isEmpty()) cleanName = "PILOTO";
        ArrayList<RankingEntry> ranking = new ArrayList<>();
        String[] stored = prefs.getString("ranking", "").split(",");
        for (String row : stored) {
            if (row.isEmpty()) continue;
            String[] parts = row.split("\\|", 2);
            try {
                ranking.add(new RankingEntry(parts.length == 2 ? parts[0] : "PILOTO",
                        Integer.parseInt(parts.length == 2 ? parts[1] : parts[0])));
            } catch(NumberFormatException ignored) {}
        }
        ranking.add(new RankingEntry(cleanName, score));
        ranking.sort((a, b) -> Integer.compare(b.score, a.score));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(5, ranking.size()); i++) {
            if (i > 0) out.append(',');
            out.append(ranking.get(i).name).append('|').append(ranking.get(i).score);
        }
        prefs.edit().putString("ranking", out.toString()).apply();
    }

    /**
     * Starts a one-floor climb on the first ladder that fits the direction and is within 46 units
     * of the player. playerFloor stays on the starting floor until the climb finishes, which
     * reverseClimb relies on.
     */
    private boolean beginClimb(boolean upward, long now) {
        for (Ladder ladder : ladders) {
            boolean compatible = upward ? ladder.canClimbUpFrom(playerFloor)
                    : ladder.canClimbDownFrom(playerFloor);
            if (compatible && Math.abs(ladder.x - playerX) <= LADDER_CONTACT_TOLERANCE) {
                activeLadder = ladder;
                climbSegmentFloor = upward ? playerFloor - 1 : playerFloor + 1;
                climbDestinationFloor = climbSegmentFloor;
                climbing = true;
                playerY = floorY[playerFloor] - 12f;
                sfx(0);
                return true;
            }
        }
        notice = "TOCA UNA ESCALERA PARA SUBIR";
        noticeUntil = now + 1000L;
        // A failed attempt backs off 280 ms so a held direction doesn't repeat the notice every
        // frame.
        nextClimbAt = now + 280L;
        return false;
    }

    /**
     * Eases X toward the ladder by a fraction 10*dt of the remaining gap each frame, which is
     * about a sixth at 60 fps, and moves Y at 130 units per second. Arrival snaps onto the floor,
     * ends the climb and sets a 120 ms delay before the next climb.
     */
    private void advanceClimb(float dt, long now) {
        if (activeLadder != null)
            playerX += (activeLadder.x - playerX) * Math.min(1f, 10f * dt);

        float targetY = floorY[climbDestinationFloor] - 12f;
        float direction = targetY < playerY ? -1f : 1f;
        float frameDistance = CLIMB_SPEED * dt * direction;
        playerY += frameDistance;

        if ((direction < 0 && playerY <= targetY)
                || (direction > 0 && playerY >= targetY)) {
            playerY = targetY;
            playerFloor = climbDestinationFloor;
            climbing = false;
            activeLadder = null;
            climbDestinationFloor = -1;
            climbSegmentFloor = -1;
            nextClimbAt = now + 120L;
        }
    }

    /**
     * Switches the destination between the starting floor, which is still playerFloor mid-climb,
     * and the other end of the segment.
     */
    private void reverseClimb() {
        climbDestinationFloor = climbDestinationFloor == playerFloor
                ? climbSegmentFloor : playerFloor;
    }

    private int climbInputDirection() {
        // Keys and cursor buttons win over the pad. The up key always means up; the up cursor
        // means up only if the down key isn't held.
        if (keyboardUp || keyboardDown || cursorUp || cursorDown)
            return keyboardUp || (cursorUp && !keyboardDown) ? -1 : 1;
        // On the pad, a vertical drag of more than 50 units from its centre picks a direction, and
        // upward drags have negative offsets.
        if (!useTouchPad || !padActive) return 0;
        float drag = padY - 1625f;
        return Math.abs(drag) > 50f ? (drag < 0 ? -1 : 1) : 0;
    }

    /**
     * The hero stays within 80 units of either edge, and the walk pose lasts 180 ms after each
     * call.
     */
    private void walk(int direction, float distance) {
        if (climbing || digStages > 0) return;
        facing = direction < 0 ? -1 : 1;
        playerX = clamp(playerX + facing*distance, 80f, W - 80f);
        walkAnimUntil = System.currentTimeMillis() + 180L;
    }

    /**
     * A first press moves the hero at once by 0.32 s of walking, 40 units, so a short tap still
     * moves them.
     */
    private void nudgeWalk(int direction) {
        walk(direction, playerWalkSpeed() * .32f);
    }

    /**
     * The dig spot is 62 units ahead in the facing direction. Changing floor, facing, or a spot
     * more than 8 units away restarts the three-press count, so all three presses must land on the
     * same spot.
     */
    private void startDig(long now) {
        if (climbing) return;
        if (playerFloor==FLOORS-1) {notice="LA PLANTA INFERIOR ES SÓLIDA";noticeUntil=now+1200;digPressed=false;return;}
        float target = clamp(playerX+facing*62,80,W-80);
        if(digFloor!=playerFloor || digSide!=facing || Math.abs(digX-target)>8){digStages=0;digFloor=playerFloor;digSide=facing;digX=target;}
        advanceDig(now);
    }

    private void advanceDig(long now) {
        if(digFloor<0||playerFloor==FLOORS-1){digPressed=false;return;}
        // Any hole within 65 units blocks digging, including filled ones that haven't expired yet;
        // the count is reset.
        for(Hole h:holes)if(h.floor==digFloor&&Math.abs(h.x-digX)<65){notice="YA HAY UN HOYO";noticeUntil=now+800;digPressed=false;digStages=0;return;}
        digStages++; sfx(0);
        if (digStages < 3) {
            notice="EXCAVANDO "+digStages+"/3"; noticeUntil=now+650; return;
        }
        // The third press opens a hole that lasts OPEN_HOLE_MS unless an enemy falls in and
        // shortens it.
        Hole h=new Hole(); h.x=digX; h.floor=digFloor; h.expires=now+OPEN_HOLE_MS; holes.add(h); sfx(1);
        notice="HOYO ABIERTO "+(digSide<0?"A LA IZQUIERDA":"A LA DERECHA"); noticeUntil=now+900; digStages=0; digFloor=-1; digPressed=false;
    }

    /**
     * Matches only unfilled holes within 38 units; the chain fall in fillHole uses this to look
     * for a hole directly below.
     */
    private Hole findHole(int floor, float x) {
        for(Hole h:holes)if(!h.filled&&h.floor==floor&&Math.abs(h.x-x)<38)return h;
        return null;
    }
    private Hole findOpenHole(int floor, float x) { Hole h=findHole(floor,x); return h!=null && !h.occupied ? h : null; }
    private Enemy trappedIn(Hole h) { for(Enemy e:enemies)if(e.trapHole==h)return e; return null; }

    /**
     * Fills the hole within 72 units of the spot ahead, whatever its state, and drops any trapped
     * enemy down a chain of aligned open holes, filling each one it passes. With open holes under
     * an enemy on floor 1 at floors 2 and 3, depth becomes 3 and the enemy lands on floor 4.
     */
    private void fillHole(long now) {
        if(digStages>0) return;
        float heroSide = clamp(playerX+facing*62,80,W-80);
        Hole target=null;for(Hole h:holes)if(h.floor==playerFloor&&Math.abs(h.x-heroSide)<72){target=h;break;}
        if(target==null){notice="NO HAY HOYO "+(facing<0?"A LA IZQUIERDA":"A LA DERECHA");noticeUntil=now+900;return;}
        // Expiring 80 ms later lets update's expiry loop remove the hole; by then the enemy's
        // trapHole is cleared, so releaseTrappedEnemy finds no one to evolve.
        Enemy e=trappedIn(target); target.filled=true; target.occupied=false; target.expires=now+80; sfx(2);
        if(e==null){notice="HOYO RELLENADO";noticeUntil=now+800;return;}
        e.buried=false;e.trapHole=null;e.x=target.x;e.direction*=-1;
        int depth=0;Hole current=target;
        while(current.floor<FLOORS-1){
            depth++;e.floor=current.floor+1;current=findOpenHole(e.floor,current.x);
            if(current!=null){current.filled=true;current.occupied=false;current.expires=target.expires;}else break;
        }
        e.fallDepth=depth;e.nextMove=now+550;
        // A fall as deep as the enemy's dropsNeeded schedules its defeat 600 ms later with that
        // depth for scoring. A shorter fall leaves it alive on the lower floor with its depth
        // reset.
        if(depth>=e.dropsNeeded){e.defeatAt=now+600;notice="CAÍDA ENCADENADA · "+depth+" PLANTAS";}
        else{e.fallDepth=0;notice="CAÍDA CORTA · PREPARA HOYOS ALINEADOS";}
        noticeUntil=now+1150;
    }

    /**
     * An enemy left in an expiring hole escapes stronger: one kind higher up to overseer, needing
     * 3 floors of fall, health reset to 3 with no damage, 28 faster up to 255, and facing the
     * other way.
     */
    private void releaseTrappedEnemy(Hole h,long now) { Enemy e=trappedIn(h); if(e!=null){e.buried=false;e.trapHole=null;e.fallDepth=0;e.evolution=Math.min(2,e.evolution+1);e.kind=Math.min(OVERSEER,e.kind+1);e.dropsNeeded=3;e.maxHealth=3;e.damageTaken=0;e.speed=Math.min(255,e.speed+28);e.direction*=-1;notice="EL INVASOR EVOLUCIONA · 300 HP";noticeUntil=now+1100;} h.occupied=false; }

    /**
     * Drops every held input and any dig in progress; used at run start, stage start, run end and
     * on a touch cancel.
     */
    private void clearControls() {
        keyboardLeft = keyboardRight = keyboardUp = keyboardDown = keyboardDigPressed = false;
        cursorLeft = cursorRight = cursorUp = cursorDown = false;
        padActive = digPressed = false;
        padPointerId = digPointerId = cursorPointerId = -1; digStages=0; digFloor=-1;
    }

    /**
     * On pause it releases every input but keeps dig progress. On resume it shifts every timer,
     * hole expiry and enemy schedule by the pause length so oxygen and effects continue exactly
     * where they stopped.
     */
    private void togglePause() {
        long now = System.currentTimeMillis();
        if (!paused) {
            paused = true; pausedAt = now;
            // Suelta los controles sin perder el progreso de excavación.
            keyboardLeft = keyboardRight = keyboardUp = keyboardDown = keyboardDigPressed = false;
            cursorLeft = cursorRight = cursorUp = cursorDown = false;
            padActive = digPressed = false;
            padPointerId = digPointerId = cursorPointerId = -1;
        } else {
            long pauseLength = now - pausedAt;
            levelStart += pauseLength; comboUntil += pauseLength; powerUntil += pauseLength;
            shieldUntil += pauseLength; noticeUntil += pauseLength; walkAnimUntil += pauseLength;
            nextClimbAt += pauseLength; nextDigStageAt += pauseLength;
            for (Hole hole : holes) hole.expires += pauseLength;
            for (Enemy enemy : enemies) { enemy.nextMove += pauseLength; enemy.climbStartedAt += pauseLength; if (enemy.defeatAt > 0) enemy.defeatAt += pauseLength; }
            paused = false; pausedAt = 0; lastFrame = now;
        }
        invalidate();
    }

    /**
     * Background pause only applies to a run that is playing and not already paused; the music is
     * paused on any screen.
     */
    void pauseForBackground() {
        if (screen == Screen.PLAYING && !paused) togglePause();
        if (homeTheme != null) homeTheme.pause();
    }

    void resumeMusic() { if (homeTheme != null) homeTheme.start(); }

    /**
     * Leaves the run without endRun, so nothing is recorded, the daily challenge is not checked,
     * and the stars spent are not returned.
     */
    private void exitPausedGameToMenu() {
        paused = false; pausedAt = 0; clearControls();
        lastFrame = 0; finalReason = "PARTIDA PAUSADA"; screen = Screen.HOME;
        invalidate();
    }

    /**
     * Remembers which network was opened so offerPendingSocialBonus can ask about the bonus when
     * the app resumes; a failed launch clears it and shows a notice.
     */
    private void openSocialLink(String url, String name) {
        pendingSocialNetwork = name;
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            pendingSocialNetwork = "";
            notice = "NO SE PUDO ABRIR " + name;
            noticeUntil = System.currentTimeMillis() + 2200;
            invalidate();
        }
    }

    private void openExternalUrl(String url, String description) {
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            notice = "NO SE PUDO ABRIR " + description;
            noticeUntil = System.currentTimeMillis() + 2200;
            invalidate();
        }
    }

    /**
     * Shows the combined legal page in a WebView with JavaScript disabled and a fixed 560 dp
     * height; the neutral button reopens the statistics choice through the activity.
     */
    private void showLegalDocuments() {
        final WebView view = new WebView(getContext());
        view.setWebViewClient(new WebViewClient());
        view.getSettings().setJavaScriptEnabled(false);
        view.loadUrl(LEGAL_URL);
        int padding = dp(8);
        LinearLayout content = new LinearLayout(getContext());
        content.setPadding(padding, 0, padding, 0);
        content.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(560)));
        new AlertDialog.Builder(getContext())
                .setTitle("POLÍTICA Y CONDICIONES")
                .setView(content)
                .setNeutralButton("ESTADÍSTICAS",
                        (dialog, which) -> ((MainActivity) getContext()).showUsageMetricsChoice())
                .setPositiveButton("CERRAR", null)
                .show();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView legalDialogText(String text, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setLineSpacing(dp(3), 1f);
        view.setPadding(0, 0, 0, dp(10));
        return view;
    }

    private Button legalDocumentButton(String label, String url) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> openExternalUrl(url, label));
        return button;
    }

    /**
     * All four acceptance flags must be set and all four stored versions must equal the current
     * constants; any mismatch shows the gate again.
     */
    private boolean hasCurrentLegalAcceptance() {
        return prefs.getBoolean("legal_accepted", false)
                && prefs.getBoolean("terms_accepted", false)
                && prefs.getBoolean("privacy_accepted", false)
                && prefs.getBoolean("safety_notice_accepted", false)
                && LEGAL_VERSION.equals(prefs.getString("legal_version", ""))
                && TERMS_VERSION.equals(prefs.getString("terms_version", ""))
                && PRIVACY_VERSION.equals(prefs.getString("privacy_version", ""))
                && SAFETY_NOTICE_VERSION.equals(prefs.getString("safety_notice_version", ""));
    }

    /**
     * Writes the current versions, flags and one shared timestamp in a single apply.
     */
    private void saveLegalAcceptance() {
        long now = System.currentTimeMillis();
        prefs.edit()
                .putString("legal_version", LEGAL_VERSION)
                .putString("terms_version", TERMS_VERSION)
                .putString("privacy_version", PRIVACY_VERSION)
                .putString("safety_notice_version", SAFETY_NOTICE_VERSION)
                .putBoolean("legal_accepted", true)
                .putBoolean("terms_accepted", true)
                .putBoolean("privacy_accepted", true)
                .putBoolean("safety_notice_accepted", true)
                .putLong("acceptance_timestamp", now)
                .putLong("legal_accepted_at", now)
                .putLong("terms_accepted_at", now)
                .putLong("privacy_accepted_at", now)
                .putLong("safety_notice_accepted_at", now)
                .apply();
    }

    /**
     * With current acceptance it goes straight to the start-up steps. Otherwise it shows a modal
     * dialog that can't be dismissed; only the exit button or an accept with all three required
     * boxes ticked closes it, and then the same start-up steps run. The statistics box is optional
     * and is applied on accept.
     */
    private void showPrivacyGateIfNeeded() {
        if (hasCurrentLegalAcceptance()) {
            playHomeTheme();
            // Without a saved name, registration is offered at once; cancelling that dialog falls
            // back to a guest.
            if (accountName.isEmpty()) requestAccount();
            ((MainActivity) getContext()).beginAdConsentFlow();
            checkForUpdate();
            return;
        }

        int margin = dp(18);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin, 0, margin, 0);

        ScrollView scroll = new ScrollView(getContext());
        LinearLayout documents = new LinearLayout(getContext());
        documents.setOrientation(LinearLayout.VERTICAL);
        documents.addView(legalDialogText(
                "Antes de jugar, lee atentamente esta información.\n\n"
                        + "Thespace Panic es un videojuego destinado exclusivamente al entretenimiento. "
                        + "Su utilización debe realizarse de forma voluntaria, responsable y moderada.\n\n"
                        + "USO PROLONGADO\n"
                        + "El uso excesivo o prolongado de videojuegos puede afectar al descanso, sueño, "
                        + "concentración, estudios, trabajo, relaciones personales, actividad física u otras actividades cotidianas. "
                        + "Realiza descansos periódicos, evita sesiones excesivamente prolongadas y no juegues si puede interferir con una actividad que requiera atención.\n\n"
                        + "BIENESTAR Y SALUD\n"
                        + "Puedes experimentar fatiga visual, mareos, desorientación, dolor de cabeza, estrés, frustración, ansiedad, "
                        + "náuseas u otras molestias. El juego puede contener luces, patrones, destellos o efectos visuales que afecten "
                        + "a personas sensibles. Si tienes cualquier síntoma adverso, deja de jugar; si es importante, persistente "
                        + "o recurrente, consulta a un profesional sanitario cualificado. Este aviso no es asesoramiento médico, "
                        + "psicológico ni sanitario.\n\n"
                        + "CONTROL DEL TIEMPO\n"
                        + "Gestiona responsablemente el tiempo de juego. Si percibes dificultad para dejar de jugar, pérdida de control "
                        + "o interferencia con tus obligaciones, deja de utilizarlo o reduce su uso y, cuando corresponda, busca ayuda profesional.\n\n"
                        + "RESPONSABILIDAD Y MENORES\n"
                        + "El usuario debe utilizar el juego de manera razonable y conforme a estas advertencias y a los Términos. "
                        + "En la máxima medida permitida por la ley, el desarrollador no responde de consecuencias causadas por un uso indebido, abusivo, negligente o contrario a estas advertencias. Esto no limita derechos ni responsabilidades que legalmente no puedan excluirse. Los menores deben usar el juego conforme a su clasificación por edades y con autorización o supervisión cuando sea necesaria.\n\n"
                        + "Antes de continuar puedes consultar los documentos completos.", 14));
        documents.addView(legalDocumentButton("Ver Términos y Condiciones", TERMS_URL));
        documents.addView(legalDocumentButton("Ver Política de Privacidad", PRIVACY_URL));
        scroll.addView(documents);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(300)));

        CheckBox terms = new CheckBox(getContext());
        terms.setText("He leído y acepto los Términos y Condiciones de Uso.");
        CheckBox safety = new CheckBox(getContext());
        safety.setText("Confirmo que he leído y comprendido las advertencias de seguridad y uso responsable.");
        CheckBox privacy = new CheckBox(getContext());
        privacy.setText("Confirmo que he tenido acceso a la Política de Privacidad.");
        root.addView(terms);
        root.addView(safety);
        root.addView(privacy);
        CheckBox stats = new CheckBox(getContext());
        stats.setText("Opcional: permitir estadísticas de aperturas con un identificador aleatorio. Puedes cambiarlo en Política y condiciones → Estadísticas.");
        // Pre-ticked from the current metrics state so reopening the gate doesn't silently turn
        // statistics off.
        stats.setChecked(((MainActivity) getContext()).usageMetrics.enabled());
        root.addView(stats);
        root.addView(legalDialogText("Si no estás de acuerdo con los Términos y Condiciones, no continúes utilizando el videojuego.", 12));

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("AVISO IMPORTANTE — USO RESPONSABLE")
                .setView(root)
                .setCancelable(false)
                .setNegativeButton("SALIR DEL JUEGO",
                        (dialogInterface, which) -> ((Activity) getContext()).finishAndRemoveTask())
                .setPositiveButton("ACEPTAR Y CONTINUAR", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // The button is wired only after the dialog is shown because AlertDialog.getButton returns
        // null before that. Replacing its click listener keeps the dialog open until the checks
        // pass, instead of the default dismiss.
        dialog.setOnShowListener(dialogInterface -> {
            Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Runnable update = () -> accept.setEnabled(terms.isChecked() && safety.isChecked() && privacy.isChecked());
            terms.setOnCheckedChangeListener((button, checked) -> update.run());
            safety.setOnCheckedChangeListener((button, checked) -> update.run());
            privacy.setOnCheckedChangeListener((button, checked) -> update.run());
            update.run();
            accept.setOnClickListener(view -> {
                if (!terms.isChecked() || !safety.isChecked() || !privacy.isChecked()) return;
                saveLegalAcceptance();
                ((MainActivity) getContext()).usageMetrics.setEnabled(stats.isChecked());
                dialog.dismiss();
                playHomeTheme();
                if (accountName.isEmpty()) requestAccount();
                ((MainActivity) getContext()).beginAdConsentFlow();
                checkForUpdate();
            });
        });
        dialog.show();
    }

    /**
     * Runs on resume. Away from the home screen it returns without clearing the pending network,
     * so the offer waits for a later resume on home. The bonus is paid once per network, tracked
     * by a preference key built from the lower-cased name.
     */
    void offerPendingSocialBonus() {
        if (pendingSocialNetwork.isEmpty() || screen != Screen.HOME) return;
        String network = pendingSocialNetwork;
        // Cleared before the dialog so the offer is made once per return from the link.
        pendingSocialNetwork = "";
        String preference = "social_bonus_" + network.toLowerCase(Locale.ROOT);
        if (prefs.getBoolean(preference, false)) {
            notice = "BONO DE " + network + " YA COBRADO";
            noticeUntil = System.currentTimeMillis() + 2200;
            invalidate();
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle("BONO SOCIAL · " + network)
                .setMessage("Sigue a Thespace Panic en " + network + " y confirma para recibir 20 estrellas de regalo.")
                .setNegativeButton("AHORA NO", null)
                .setPositiveButton("YA LO SIGO · +20 ★", (dialog, which) -> {
                    addStars(20);
                    prefs.edit().putBoolean(preference, true).apply();
                    notice = "+20 ★ POR SEGUIR " + network;
                    noticeUntil = System.currentTimeMillis() + 2800;
                    invalidate();
                })
                .show();
    }

    /**
     * Starts the theme at most once. On completion the player is released and the field cleared,
     * so the theme plays through once and later resumeMusic calls do nothing.
     */
    private void playHomeTheme() {
        if (!musicEnabled || homeTheme != null) return;
        try {
            homeTheme = MediaPlayer.create(getContext(), R.raw.ono_inicio);
            if (homeTheme != null) {
                homeTheme.setVolume(.58f, .58f);
                homeTheme.setOnCompletionListener(player -> {
                    player.release();
                    homeTheme = null;
                });
                homeTheme.start();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Turning music off releases the player at once; turning it on starts a fresh one, which plays
     * only if none exists.
     */
    private void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
        prefs.edit().putBoolean("music_enabled", enabled).apply();
        if (!enabled && homeTheme != null) { homeTheme.release(); homeTheme = null; }
        if (enabled) playHomeTheme();
        invalidate();
    }

    private void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        prefs.edit().putBoolean("sound_enabled", enabled).apply();
        invalidate();
    }

    /**
     * Switches to a guest locally without contacting the server; stars and legal acceptance stay
     * as they are.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(getContext())
                .setTitle("CERRAR SESIÓN")
                .setMessage("Se cerrará la sesión del piloto en este dispositivo. "
                        + "La aceptación legal vigente y tus estrellas locales se conservarán.")
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("CERRAR SESIÓN", (dialog, which) -> {
                    useGuest();
                    screen = Screen.HOME;
                    invalidate();
                })
                .show();
    }

    /**
     * Releases the audio and stops the executor; shutdownNow interrupts a request in flight, whose
     * result is then never posted back.
     */
    @Override protected void onDetachedFromWindow() {
        if(homeTheme!=null){homeTheme.release();homeTheme=null;}
        tones.release();
        network.shutdownNow();
        super.onDetachedFromWindow();
    }

    private float clamp(float v,float min,float max){return Math.max(min,Math.min(max,v));}
    private int enemyPointValue(int kind) { return kind==SCOUT?100:kind==HUNTER?300:800; }
    /**
     * Zero-pads to a fixed width, so pad(42,6) gives "000042"; formatTime(90) gives "1:30".
     */
    private String pad(int value,int digits){return String.format(Locale.US,"%0"+digits+"d",value);}
    private String formatTime(int seconds) { return String.format(Locale.US, "%d:%02d", seconds/60, seconds%60); }
    /**
     * These hit tests use the same rectangles as drawPauseButton and drawPauseOverlay.
     */
    private boolean inPauseButton(float x, float y) { return x >= 920 && x <= 1035 && y >= 1390 && y <= 1450; }
    private boolean inResumeButton(float x, float y) { return x >= 230 && x <= 850 && y >= 870 && y <= 970; }
    private boolean inExitToMenuButton(float x, float y) { return x >= 230 && x <= 850 && y >= 1010 && y <= 1110; }
    /**
     * Shows the in-house promotion instead when houseAdVisible is set. A filled band is painted
     * over the earlier line at Y 780 and replaced with the promotion text, and the two buttons sit
     * in the Y bands onTouchEvent tests.
     */
    private void drawStore(Canvas c) {
        if (houseAdVisible) { drawHouseAd(c); return; }
        txt(c,"ESTRELLAS",540,260,72,GOLD,Paint.Align.CENTER);
        txt(c,"Saldo: "+stars+" ★",540,335,37,Color.WHITE,Paint.Align.CENTER);
        paint(Color.rgb(15,31,51), Paint.Style.FILL); c.drawRoundRect(new RectF(90,470,990,830),30,30,brush);
        txt(c,"+"+REWARD_STARS+" ★",540,610,83,GOLD,Paint.Align.CENTER);
        txt(c,"ANUNCIO RECOMPENSADO",540,680,38,CYAN,Paint.Align.CENTER);
        txt(c,"Completa el anuncio para recibir "+REWARD_STARS+" estrellas.",540,735,24,Color.LTGRAY,Paint.Align.CENTER);
        txt(c,"Si no hay anuncio, se mostrará una promoción propia.",540,780,21,Color.LTGRAY,Paint.Align.CENTER);
        if (System.currentTimeMillis()<noticeUntil) txt(c,notice,540,870,25,Color.WHITE,Paint.Align.CENTER);

        paint(Color.rgb(15,31,51), Paint.Style.FILL); c.drawRect(95,748,985,815,brush);
        txt(c,"Completa la promoción de 6 s para recibir +"+REWARD_STARS+" ★.",540,790,21,Color.LTGRAY,Paint.Align.CENTER);
        button(c,new RectF(140,920,940,1020),"VER ANUNCIO COMPLETO · +"+REWARD_STARS+" ★",GOLD);
        button(c,new RectF(260,1060,820,1155),"VOLVER",CYAN);
    }

    private void drawHouseAd(Canvas c) {
        txt(c,"GPS Cam WaterMark Pro Gratis",540,245,43,CYAN,Paint.Align.CENTER);
        txt(c,"PUBLICIDAD DEL DESARROLLADOR",540,305,22,Color.LTGRAY,Paint.Align.CENTER);
        paint(Color.rgb(15,31,51),Paint.Style.FILL);c.drawRoundRect(new RectF(70,390,1010,930),30,30,brush);
        if (myGpsCameraIcon != null)
            c.drawBitmap(myGpsCameraIcon,null,new RectF(120,445,320,645),brush);
        txt(c,"Cámara GPS con marca de agua",350,490,28,Color.WHITE,Paint.Align.LEFT);
        txt(c,"Fotos con ubicación, mapa y dirección",350,545,22,CYAN,Paint.Align.LEFT);
        txt(c,houseAdMessage,540,680,24,GOLD,Paint.Align.CENTER);
        txt(c,"Descarga gratuita para Android",540,760,23,Color.LTGRAY,Paint.Align.CENTER);
        // The countdown rounds up, so 4200 ms left shows "5 s"; once no reward is pending the
        // button offers the promotion again.
        long remaining=houseAdRewardPending?Math.max(0,6000-(System.currentTimeMillis()-houseAdStartedAt)):0;
        button(c,new RectF(120,815,960,905),houseAdRewardPending?"ESPERA "+((remaining+999)/1000)+" s":"VER PROMOCIÓN · 6 s",CYAN);
        txt(c,"El anuncio recompensado sigue disponible para +"+REWARD_STARS+" ★",540,970,21,Color.LTGRAY,Paint.Align.CENTER);
        button(c,new RectF(120,975,960,1060),"DESCARGAR EN GOOGLE PLAY",Color.rgb(75,215,130));
        paint(Color.WHITE,Paint.Style.FILL);android.graphics.Path play=new android.graphics.Path();play.moveTo(190,995);play.lineTo(190,1040);play.lineTo(225,1017);play.close();c.drawPath(play,brush);
    }

    /**
     * The button bands here match the GAME_OVER checks in onTouchEvent: new run, home, ranking.
     */
    private void drawGameOver(Canvas c) {
        txt(c,"PARTIDA TERMINADA",540,330,61,PINK,Paint.Align.CENTER);
        txt(c,finalReason,540,380,24,Color.LTGRAY,Paint.Align.CENTER); txt(c,"PUNTOS "+pad(score,6),540,455,45,CYAN,Paint.Align.CENTER);
        txt(c,"NIVEL "+stage+" · "+kills+" invasores · mejor combo x"+bestCombo,540,525,24,Color.LTGRAY,Paint.Align.CENTER);
        txt(c,"★ "+stars,540,600,43,GOLD,Paint.Align.CENTER);
        button(c,new RectF(125,720,955,820),"NUEVA EXPEDICIÓN · "+GAME_COST+" ★",CYAN);
        button(c,new RectF(125,850,955,950),"VOLVER AL INICIO",PINK);
        button(c,new RectF(125,980,955,1080),"VER RANKING",Color.rgb(128,180,255));
    }

    /**
     * Always draws five rows, filling missing places with dashes.
     */
    private void drawRanking(Canvas c) {
        txt(c,"RANKING MUNDIAL",540,240,63,PINK,Paint.Align.CENTER);
        txt(c,rankingStatus,540,290,24,Color.LTGRAY,Paint.Align.CENTER);
        for (int i = 0; i < 5; i++) {
            paint(Color.rgb(13,30,52), Paint.Style.FILL); c.drawRoundRect(new RectF(120,360+i*105,960,445+i*105),15,15,brush);
            txt(c,"#"+(i+1),170,417+i*105,31,GOLD,Paint.Align.LEFT);
            String player = i<worldRanking.size()?worldRanking.get(i).name:"------";
            String value = i<worldRanking.size()?pad(worldRanking.get(i).score,6):"------";
            txt(c,player,245,414+i*105,27,Color.WHITE,Paint.Align.LEFT);
            txt(c,value,900,417+i*105,35,CYAN,Paint.Align.RIGHT);
        }
        button(c,new RectF(120,910,960,1010),"ACTUALIZAR",CYAN);
        button(c,new RectF(120,1040,960,1140),"VOLVER AL INICIO",PINK);
    }

    private static final class RankingEntry {
        final String name; final int score;
        RankingEntry(String name,int score){this.name=name;this.score=score;}
    }

    /**
     * The ad privacy line is drawn only when the consent library requires it; its touch band,
     * 1200..1255, is checked before the VOLVER band that starts at 1260.
     */
    private void drawSettings(Canvas c) {
        if (adPrivacyOptionsAvailable) txt(c,"OPCIONES DE PRIVACIDAD DE ANUNCIOS · PULSA AQUÍ",540,1235,18,CYAN,Paint.Align.CENTER);
        txt(c,"AJUSTES",540,180,64,PINK,Paint.Align.CENTER);
        txt(c,"Cambios guardados en este dispositivo",540,225,21,Color.LTGRAY,Paint.Align.CENTER);
        button(c,new RectF(100,300,980,400),"TOUCH PAD"+(useTouchPad?" · ACTIVO":""),useTouchPad?CYAN:Color.GRAY);
        button(c,new RectF(100,425,980,525),"TECLADO / CURSOR"+(useTouchPad?"":" · ACTIVO"),!useTouchPad?CYAN:Color.GRAY);
        button(c,new RectF(100,570,980,670),"SONIDO: "+(soundEnabled?"ACTIVADO":"DESACTIVADO"),soundEnabled?GOLD:Color.GRAY);
        button(c,new RectF(100,695,980,795),"MÚSICA: "+(musicEnabled?"ACTIVADA":"DESACTIVADA"),musicEnabled?GOLD:Color.GRAY);
        button(c,new RectF(100,840,980,940),"POLÍTICA DE PRIVACIDAD Y CONDICIONES",CYAN);
        button(c,new RectF(100,965,980,1065),"CONTACTO · DISCORD",Color.rgb(111,140,255));
        button(c,new RectF(100,1090,980,1190),"CERRAR SESIÓN",PINK);
        button(c,new RectF(245,1260,835,1360),"VOLVER",PINK);
    }

    /**
     * Back is swallowed on every screen, and other keys act only while playing. Movement keys
     * nudge once on the first press and then hold a flag. Dig fires once per key press, so the
     * three dig stages need three separate presses; fill ignores auto-repeat.
     */
    @Override public boolean onKeyDown(int code, android.view.KeyEvent event) {
        if (code == android.view.KeyEvent.KEYCODE_BACK) return true;
        if (screen != Screen.PLAYING) return super.onKeyDown(code, event);
        switch (code) {
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
            case android.view.KeyEvent.KEYCODE_A:
                if (!keyboardLeft) nudgeWalk(-1); keyboardLeft=true; return true;
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
            case android.view.KeyEvent.KEYCODE_D:
                if (!keyboardRight) nudgeWalk(1); keyboardRight=true; return true;
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
            case android.view.KeyEvent.KEYCODE_W:
                keyboardUp=true; return true;
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
            case android.view.KeyEvent.KEYCODE_S:
                keyboardDown=true; return true;
            case android.view.KeyEvent.KEYCODE_Z:
            case android.view.KeyEvent.KEYCODE_SPACE:
                if (!keyboardDigPressed) { keyboardDigPressed=true; startDig(System.currentTimeMillis()); } return true;
            case android.view.KeyEvent.KEYCODE_X:
                if (event.getRepeatCount()==0) fillHole(System.currentTimeMillis()); return true;
            default: return super.onKeyDown(code, event);
        }
    }

    /**
     * Releases are handled on every screen so that a key let go after leaving play can't leave a
     * movement flag stuck.
     */
    @Override public boolean onKeyUp(int code, android.view.KeyEvent event) {
        if (code == android.view.KeyEvent.KEYCODE_BACK) return true;
        switch (code) {
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
            case android.view.KeyEvent.KEYCODE_A: keyboardLeft=false; return true;
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
            case android.view.KeyEvent.KEYCODE_D: keyboardRight=false; return true;
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
            case android.view.KeyEvent.KEYCODE_W: keyboardUp=false; return true;
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
            case android.view.KeyEvent.KEYCODE_S: keyboardDown=false; return true;
            case android.view.KeyEvent.KEYCODE_Z:
            case android.view.KeyEvent.KEYCODE_SPACE: keyboardDigPressed=false; return true;
            case android.view.KeyEvent.KEYCODE_X: return true;
            default: return super.onKeyUp(code, event);
        }
    }

    /**
     * Converts the touch to logical coordinates using the offsets and scale from the last onDraw.
     * Outside play only ACTION_DOWN counts, matched against each screen's button Y bands. In play,
     * the pause buttons are checked first, then multi-touch fingers are assigned to the pad, dig,
     * fill or cursor controls.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked(), index = e.getActionIndex(), pointer = e.getPointerId(index);
        float x = (e.getX(index)-offX)/scale, y = (e.getY(index)-offY)/scale;
        if (screen != Screen.PLAYING) {
            if (action != MotionEvent.ACTION_DOWN) return true;
            if (screen == Screen.HOME) {
                // The gear area is tested first, so taps at its X can't reach the rows below that
                // band; the two play rows both start the same game.
                if (x>=900&&y>=40&&y<=190) { screen=Screen.SETTINGS; invalidate(); }
                else if (y>=1010&&y<=1100) startGame();
                else if (y>=1120&&y<=1210) startGame();
                else if (y>=1230&&y<=1320) { screen=Screen.STORE; invalidate(); }
                else if (y>=1340&&y<=1430) requestAccount();
                else if (y>=1450&&y<=1540){screen=Screen.RANKING;loadWorldRanking();invalidate();}
                else if (x>=115&&x<=525&&y>=1560&&y<=1650) openSocialLink(DISCORD_URL,"DISCORD");
                else if (x>=555&&x<=965&&y>=1560&&y<=1650) openSocialLink(TIKTOK_URL,"TIKTOK");
                else if (updateAvailable&&x>=115&&x<=965&&y>=1665&&y<=1750) openExternalUrl(APK_URL,"LA DESCARGA");
            } else if (screen == Screen.STORE) {
                // The promotion buttons are checked only while it is visible; the ad button band
                // is always active, and VOLVER also cancels a running promotion so its reward is
                // not paid.
                if (houseAdVisible && y>=815&&y<=905) beginHouseAd();
                else if (houseAdVisible && y>=975&&y<=1060) openExternalUrl(MY_GPS_CAMERA_URL,"GOOGLE PLAY");
                else if (y>=920&&y<=1020) ((MainActivity)getContext()).showRewardedAd();
                else if (y>=1060&&y<=1155) { hideHouseAd(); screen=Screen.HOME; invalidate(); }
            } else if (screen == Screen.GAME_OVER) {
                if (y>=720&&y<=820) startGame();
                else if (y>=850&&y<=950){screen=Screen.HOME;invalidate();}
                else if (y>=980&&y<=1080){screen=Screen.RANKING;loadWorldRanking();invalidate();}
            } else if (screen==Screen.RANKING) {
                if (y>=910&&y<=1010) loadWorldRanking();
                else if (y>=1040&&y<=1140){screen=Screen.HOME;invalidate();}
            } else if (screen==Screen.SETTINGS) {
                if (y>=300&&y<=400){useTouchPad=true;prefs.edit().putBoolean("touchpad",true).apply();invalidate();}
                else if (y>=425&&y<=525){useTouchPad=false;prefs.edit().putBoolean("touchpad",false).apply();invalidate();}
                else if (y>=570&&y<=670) setSoundEnabled(!soundEnabled);
                else if (y>=695&&y<=795) setMusicEnabled(!musicEnabled);
                else if (y>=840&&y<=940) showLegalDocuments();
                else if (y>=965&&y<=1065) openExternalUrl(DISCORD_URL,"DISCORD");
                else if (y>=1090&&y<=1190) confirmLogout();
                else if (adPrivacyOptionsAvailable && y>=1200&&y<=1255) ((MainActivity)getContext()).showAdPrivacyOptions();
                else if (y>=1260&&y<=1360){screen=Screen.HOME;invalidate();}
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN && !paused && inPauseButton(x, y)) { togglePause(); return true; }
        if (action == MotionEvent.ACTION_DOWN && paused && inResumeButton(x, y)) { togglePause(); return true; }
        if (action == MotionEvent.ACTION_DOWN && paused && inExitToMenuButton(x, y)) { exitPausedGameToMenu(); return true; }
        // While paused, every other touch is ignored, which also keeps held controls from being
        // picked up.
        if (paused) return true;
        if (action==MotionEvent.ACTION_CANCEL){clearControls();return true;}
        // Each new finger takes at most one control, checked in this order: the pad if it is free
        // and touched, then dig, then fill, then the cursor buttons if the cursor pointer is free.
        if ((action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN)) {
            if (useTouchPad&&padPointerId<0&&insidePad(x,y)) { padPointerId=pointer; padActive=true; padX=x; padY=y; if(Math.abs(x-220)>25) nudgeWalk(x<220?-1:1); }
            else if (inDigButton(x, y)) { digPointerId=pointer; digPressed=true; startDig(System.currentTimeMillis()); }
            else if (inFillButton(x, y)) fillHole(System.currentTimeMillis());
            else if (!useTouchPad&&cursorPointerId<0) { cursorPointerId=pointer; setCursorButton(x,y,true); }
        } else if (action==MotionEvent.ACTION_MOVE) {
            // Moves are matched by pointer id because a finger's index can change as other fingers
            // go down or up.
            if (padPointerId>=0) for(int i=0;i<e.getPointerCount();i++) if(e.getPointerId(i)==padPointerId){padX=(e.getX(i)-offX)/scale;padY=(e.getY(i)-offY)/scale;break;}
            if (cursorPointerId>=0) { for(int i=0;i<e.getPointerCount();i++) if(e.getPointerId(i)==cursorPointerId){setCursorButton((e.getX(i)-offX)/scale,(e.getY(i)-offY)/scale,true);break;} }
        } else if (action==MotionEvent.ACTION_POINTER_UP||action==MotionEvent.ACTION_UP) {
            // Only the finger that owns a control can release it; lifting any other finger leaves
            // held controls alone.
            if(pointer==padPointerId){padPointerId=-1;padActive=false;} if(pointer==digPointerId){digPointerId=-1;digPressed=false;} if(pointer==cursorPointerId){cursorPointerId=-1;clearCursorButtons();}
        }
        return true;
    }

    private boolean inDigButton(float x, float y) {
        return useTouchPad ? x>=500&&x<=1035&&y>=1510&&y<=1615 : x>=35&&x<=515&&y>=1630&&y<=1740;
    }

    private boolean inFillButton(float x, float y) {
        return useTouchPad ? x>=500&&x<=1035&&y>=1640&&y<=1745 : x>=565&&x<=1045&&y>=1630&&y<=1740;
    }

    /**
     * Called on down and on every move, so sliding a finger from one button to another switches
     * direction; a nudge fires only when left or right becomes newly pressed.
     */
    private void setCursorButton(float x, float y, boolean pressed) {
        boolean wasLeft = cursorLeft, wasRight = cursorRight;
        cursorLeft = x>=35&&x<=235&&y>=1490&&y<=1595&&pressed;
        cursorRight = x>=255&&x<=455&&y>=1490&&y<=1595&&pressed;
        cursorUp = x>=555&&x<=715&&y>=1490&&y<=1595&&pressed;
        cursorDown = x>=735&&x<=895&&y>=1490&&y<=1595&&pressed;
        if (cursorLeft && !wasLeft) nudgeWalk(-1);
        else if (cursorRight && !wasRight) nudgeWalk(1);
    }
    private void clearCursorButtons() { cursorLeft=cursorRight=cursorUp=cursorDown=false; }
    /**
     * Accepts touches up to 150 units from the pad centre, wider than the 125-unit ring drawn.
     */
    private boolean insidePad(float x,float y){float dx=x-220,dy=y-1625;return dx*dx+dy*dy<=150*150;}
    private float playerWalkSpeed(){return BASE_MOVEMENT_SPEED;}
    /**
     * A random UUID created on first use and stored, then sent with every server request.
     */
    private String deviceId() {
        String id = prefs.getString("device_id", null);
        if (id == null) {id = UUID.randomUUID().toString();prefs.edit().putString("device_id", id).apply();}
        return id;
    }

    void showRewardedAdLoading() { notice = "PREPARANDO ANUNCIO…"; noticeUntil = System.currentTimeMillis()+2500L; invalidate(); }
    boolean isShowingStore() { return screen == Screen.STORE; }
    /**
     * Shown only on the store and only when no other notice is active, so it doesn't hide a
     * message the player is reading.
     */
    void onRewardedAdReady() { if (screen == Screen.STORE && System.currentTimeMillis() >= noticeUntil) { notice = "ANUNCIO LISTO · COMPLETA Y GANA "+REWARD_STARS+" ★"; noticeUntil = System.currentTimeMillis()+2500L; invalidate(); } }
    void onRewardedAdConsentPending() { notice = "PRIVACIDAD DE ANUNCIOS PENDIENTE"; noticeUntil = System.currentTimeMillis()+3000L; invalidate(); }

    void setAdPrivacyOptionsAvailable(boolean available) {
        if (adPrivacyOptionsAvailable != available) { adPrivacyOptionsAvailable = available; invalidate(); }
    }

    void onAdPrivacyOptionsUnavailable() {
        notice = "NO HAY OPCIONES DE PRIVACIDAD ADICIONALES";
        noticeUntil = System.currentTimeMillis()+2500L;
        invalidate();
    }

    /**
     * Called when the rewarded ad fails to load or show. It switches the store to the in-house
     * promotion with one of five taglines, picked by the current second modulo 5.
     */
    void onRewardedAdUnavailableUnlimited() {
        if (screen != Screen.STORE) return;
        String[] ads = {"GPS, mapa y dirección en cada foto","Fecha y hora UTC verificadas","Logo de empresa y contador automático","Informes PDF para inspecciones","Inclinómetro horizontal y vertical"};
        houseAdMessage = ads[(int)((System.currentTimeMillis()/1000L)%ads.length)];
        houseAdVisible = true;
        notice = "ANUNCIO NO DISPONIBLE · INTÉNTALO DE NUEVO";
        noticeUntil = System.currentTimeMillis()+3000L;
        invalidate();
    }

    void hideHouseAd() { houseAdVisible = false; houseAdRewardPending = false; }

    /**
     * Starts the 6-second wait once. The delayed reward checks houseAdRewardPending, so leaving
     * the store through VOLVER, which calls hideHouseAd, cancels the payout.
     */
    private void beginHouseAd() {
        if (houseAdRewardPending) return;
        houseAdRewardPending = true; houseAdStartedAt = System.currentTimeMillis();
        notice = "PROMOCIÓN EN CURSO · ESPERA 6 s"; noticeUntil = houseAdStartedAt+6000L; invalidate();
        postDelayed(() -> {
            if (!houseAdRewardPending) return;
            houseAdRewardPending = false; houseAdVisible = false;
            addStars(REWARD_STARS);
            notice = "+"+REWARD_STARS+" ★ POR VER LA PROMOCIÓN COMPLETA";
            noticeUntil = System.currentTimeMillis()+3000L; sfx(5); invalidate();
        }, 6000L);
    }

    void onRewardedAdUnavailable() {
        if (screen != Screen.STORE) return;
        if (grantNoAdDailyBonus()) { notice = "SIN ANUNCIO · BONO DIARIO +"+REWARD_STARS+" ★"; sfx(5); }
        else notice = "SIN ANUNCIO · BONO DIARIO YA USADO HOY";
        noticeUntil = System.currentTimeMillis()+3000L; invalidate();
    }

    /**
     * Called from the ad's reward callback; stars go through addStars, so a verified account also
     * syncs.
     */
    void grantRewardedAdStars(int amount) {
        addStars(amount);
        notice = "+"+amount+" ★ POR ANUNCIO COMPLETADO";
        noticeUntil = System.currentTimeMillis()+3000L;
        sfx(5);
        invalidate();
    }

    /**
     * A verified player gets a summary with save and logout, where logout goes through
     * syncProgress(true). Everyone else gets the registration form, pre-filled with any pending
     * registration, plus email login and a guest option; cancelling without any name falls back to
     * a guest.
     */
    private void requestAccount() {
        if (accountVerified) {
            new AlertDialog.Builder(getContext())
                    .setTitle("PILOTO VERIFICADO")
                    .setMessage(accountName+" · "+stars+" ★ · Récord "+prefs.getInt("pilot_best",0)+" puntos\n\nCorreo: "+maskedEmail()+"\nGuarda el progreso antes de cambiar de dispositivo.")
                    .setNeutralButton("GUARDAR",(dialog,which)->{syncProgress(false);})
                    .setNegativeButton("CERRAR SESIÓN",(dialog,which)->syncProgress(true))
                    .setPositiveButton("VOLVER",null).show();
            return;
        }
        LinearLayout form=new LinearLayout(getContext()); form.setOrientation(LinearLayout.VERTICAL);
        int margin=(int)(20*getResources().getDisplayMetrics().density); form.setPadding(margin,0,margin,0);
        EditText user=new EditText(getContext()); user.setSingleLine(true); user.setHint("Usuario único (3–18 caracteres)");
        EditText email=new EditText(getContext()); email.setSingleLine(true); email.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setHint("Correo para activar la cuenta");
        if (!pendingToken.isEmpty()) { user.setText(pendingName); email.setText(pendingEmail); }
        form.addView(user); form.addView(email);
        String info = pendingToken.isEmpty() ?
                "Elige un piloto para el ranking mundial. Tras activar el correo recibirás 20 estrellas de regalo." :
                "La cuenta está pendiente. Puedes reenviar el enlace de activación.";
        new AlertDialog.Builder(getContext())
                .setTitle("REGISTRO DE PILOTO")
                .setMessage(info).setView(form)
                .setNeutralButton("ACCEDER CON EMAIL",(dialog,which)->requestLogin())
                .setNegativeButton("JUGAR COMO INVITADO",(dialog,which)->useGuest())
                .setPositiveButton("ENVIAR ACTIVACIÓN",(dialog,which)->registerAccount(user.getText().toString(),email.getText().toString()))
                .setOnCancelListener(dialog->{if(accountName.isEmpty()) useGuest();}).show();
    }

    /**
     * Keeps the first character and everything from '@' on; an '@' at position 0 or 1, or no '@'
     * at all, shows the fixed word "confirmado" instead.
     */
    private String maskedEmail() { int at=accountEmail.indexOf('@'); return at>1 ? accountEmail.substring(0,1)+"•••"+accountEmail.substring(at) : "confirmado"; }
    /**
     * A guest name is "PILOTO-" followed by the first four characters of a random UUID in upper
     * case.
     */
    private String guestName(){return "PILOTO-"+UUID.randomUUID().toString().substring(0,4).toUpperCase(Locale.ROOT);}
    /**
     * Clears both the active and the pending account and stores the guest state; stars and badge
     * are left as they are.
     */
    private void useGuest() { accountName=guestName(); accountEmail=""; accountToken=""; pendingName=""; pendingEmail=""; pendingToken=""; accountVerified=false; prefs.edit().putString("account_name",accountName).remove("account_email").remove("account_token").remove("pending_name").remove("pending_email").remove("pending_token").putBoolean("account_verified",false).apply(); notice="INVITADO: NO SE GUARDARÁ EN EL RANKING MUNDIAL"; noticeUntil=System.currentTimeMillis()+2400; invalidate(); }

    private void registerAccount(String username, String email) {
        String cleanUser=username.trim().toUpperCase(Locale.ROOT); String cleanEmail=email.trim().toLowerCase(Locale.ROOT);
        // Names must be 3–18 upper-case letters, digits, '_' or '-' after trimming, and the email
        // must match the platform's email pattern; otherwise nothing is sent.
        if(!cleanUser.matches("[A-Z0-9_-]{3,18}")||!android.util.Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()){notice="REVISA USUARIO Y CORREO";noticeUntil=System.currentTimeMillis()+2000;invalidate();return;}
        // The request runs on the network thread. Any failure, including an "ok": false reply,
        // ends up in the catch, which shows the server's message in upper case or a generic
        // fallback.
        network.execute(()->{try{JSONObject p=new JSONObject();p.put("username",cleanUser);p.put("email",cleanEmail);p.put("device",deviceId());JSONObject r=postApi("register.php",p);if(!r.optBoolean("ok"))throw new IllegalStateException(r.optString("error","No se pudo crear la cuenta."));post(()->{
            // An unverified reply keeps the account pending and the player on a new guest name. A
            // reply already marked verified becomes the active account at once and clears the
            // pending fields.
            pendingName=r.optString("username",cleanUser);pendingEmail=cleanEmail;pendingToken=r.optString("token","");accountVerified=r.optBoolean("verified",false);
            if(!accountVerified){accountName=guestName();accountEmail="";accountToken="";}else{accountName=pendingName;accountEmail=pendingEmail;accountToken=pendingToken;pendingToken="";pendingEmail="";pendingName="";}
            prefs.edit().putString("account_name",accountName).putString("account_email",accountEmail).putString("account_token",accountToken).putString("pending_name",pendingName).putString("pending_email",pendingEmail).putString("pending_token",pendingToken).putBoolean("account_verified",accountVerified).apply();
            notice=accountVerified?"PILOTO VERIFICADO":"REVISA TU CORREO Y ACTIVA EL PILOTO";noticeUntil=System.currentTimeMillis()+3000L;invalidate();
        });}catch(Exception error){post(()->{String message=error.getMessage();notice=message!=null&&!message.isEmpty()?message.toUpperCase(Locale.ROOT):"REGISTRO NO DISPONIBLE · JUEGA COMO INVITADO";noticeUntil=System.currentTimeMillis()+3200L;invalidate();});}});
    }

    /**
     * Sends the payload as UTF-8 JSON with a fixed content length and 7-second connect and read
     * timeouts, then parses the reply with readApiResponse.
     */
    private JSONObject postApi(String endpoint, JSONObject payload) throws Exception {
        HttpURLConnection connection=(HttpURLConnection)new URL(API_URL+endpoint).openConnection();
        connection.setRequestMethod("POST"); connection.setConnectTimeout(7000); connection.setReadTimeout(7000);
        connection.setDoOutput(true); connection.setRequestProperty("Content-Type","application/json; charset=utf-8");
        byte[] body=payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(body.length);
        try(OutputStream output=connection.getOutputStream()){output.write(body);} return readApiResponse(connection);
    }
    private JSONObject getApi(String endpoint) throws Exception { HttpURLConnection connection=(HttpURLConnection)new URL(API_URL+endpoint).openConnection(); connection.setConnectTimeout(7000); connection.setReadTimeout(7000); return readApiResponse(connection); }
    /**
     * Reads the error stream for non-2xx codes and parses only the first line of the body as JSON.
     * Any code other than 200 throws, using the reply's "error" text when present.
     */
    private JSONObject readApiResponse(HttpURLConnection connection) throws Exception {
        int code=connection.getResponseCode(); InputStream stream=code>=200&&code<300?connection.getInputStream():connection.getErrorStream();
        if(stream==null)throw new IllegalStateException("El servidor no devolvió una respuesta."); try(BufferedReader reader=new BufferedReader(new java.io.InputStreamReader(stream,java.nio.charset.StandardCharsets.UTF_8))){JSONObject response=new JSONObject(reader.readLine());if(code!=HttpURLConnection.HTTP_OK)throw new IllegalStateException(response.optString("error","Respuesta del servidor "+code));return response;}
    }
    private void accountNotice(String text) { notice=text; noticeUntil=System.currentTimeMillis()+5000L; invalidate(); }
    private void requestLogin() {
        EditText mail=new EditText(getContext()); mail.setSingleLine(true); mail.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); mail.setHint("Email del piloto activado");
        new AlertDialog.Builder(getContext()).setTitle("ACCEDER CON EMAIL").setView(mail)
                .setMessage("Recibirás un código para recuperar tu piloto, estrellas y récord. Podrás continuar en Android o en la web.")
                .setNegativeButton("CANCELAR",null).setPositiveButton("ENVIAR CÓDIGO",(dialog,which)->loginWithEmail(mail.getText().toString().trim().toLowerCase(Locale.ROOT),"","")).show();
    }
    /**
     * Works in two steps. An empty code asks the server to email one, and the reply's request id
     * is carried into a second call with the entered code. On success the guest's stars and badge
     * are stashed, then replaced by the server's stars, badge and best score, with the sync
     * baseline reset to the new balance.
     */
    private void loginWithEmail(String email,String code,String requestId) {
        if(loginBusy)return;loginBusy=true;network.execute(()->{try{JSONObject payload=new JSONObject();payload.put("email",email);payload.put("device",deviceId());payload.put("code",code);payload.put("request",requestId);JSONObject response=postApi("login.php",payload);post(()->{loginBusy=false;if(code.isEmpty()){EditText input=new EditText(getContext());input.setSingleLine(true);input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);input.setHint("Código de 8 dígitos");new AlertDialog.Builder(getContext()).setTitle("REVISA TU CORREO").setMessage(response.optString("message")+" El código caduca en 10 minutos.").setView(input).setNegativeButton("CANCELAR",null).setPositiveButton("ENTRAR",(dialog,which)->loginWithEmail(email,input.getText().toString().trim(),response.optString("request"))).show();return;}
                // If another path verified the account while the request was running, the response
                // is ignored.
                if(accountVerified)return;
                // Guarda el progreso del invitado para recuperarlo al cerrar sesión.
                prefs.edit().putInt("guest_stars",stars).putInt("guest_badge",pilotBadge).apply();
                accountName=response.optString("username");accountEmail=email;accountToken=response.optString("token");accountVerified=true;pendingToken="";pendingEmail="";pendingName="";
                stars=response.optInt("stars");pilotBadge=response.optInt("badge");
                prefs.edit().putString("account_name",accountName).putString("account_email",email).putString("account_token",accountToken).putBoolean("account_verified",true).remove("pending_name").remove("pending_email").remove("pending_token").putInt("stars",stars).putInt("pilot_badge",pilotBadge).putInt("pilot_best",response.optInt("best")).putInt("sync_delta",0).putInt("sync_initial",stars).apply();
                accountNotice("PILOTO RECUPERADO · "+stars+" ★ · RÉCORD "+response.optInt("best"));});}catch(Exception error){post(()->{loginBusy=false;accountNotice(error.getMessage());});}});
    }

    void syncAccount() {
        // A verified account just pushes progress. A pending one is polled with its token, and
        // both a name and a token are needed before polling.
        if(accountVerified){syncProgress(false);return;}if(pendingToken.isEmpty()||pendingName.isEmpty())return;
        String username=pendingName,token=pendingToken,email=pendingEmail;
        network.execute(()->{try{JSONObject response=getApi("profile.php?cloud=1&username="+Uri.encode(username)+"&device="+Uri.encode(deviceId())+"&token="+Uri.encode(token));
            // Applies only if the same pending token is still current and nothing else verified
            // the account meanwhile. Welcome stars from the server are clamped to 0..20, and the
            // sync baseline restarts at the new balance.
            if(response.optBoolean("verified"))post(()->{if(!pendingToken.equals(token)||accountVerified)return;accountVerified=true;accountName=username;accountEmail=email;accountToken=token;stars+=Math.max(0,Math.min(20,response.optInt("welcome_stars",0)));pendingToken="";pendingEmail="";pendingName="";prefs.edit().putString("account_name",accountName).putString("account_email",accountEmail).putString("account_token",accountToken).putBoolean("account_verified",true).remove("pending_name").remove("pending_email").remove("pending_token").putInt("stars",stars).putInt("sync_initial",stars).putInt("sync_delta",0).apply();accountNotice("PILOTO ACTIVADO · GUARDANDO PROGRESO");syncProgress(false);});
        }catch(Exception ignored){}});
    }

    private void syncProgress(boolean finishSession) {
        // A requested logout sticks in logoutPending even if a sync is already running, and that
        // running sync picks it up when it finishes; only one sync runs at a time.
        if(!accountVerified||accountToken.isEmpty())return;boolean logout=logoutPending|=finishSession;if(progressBusy)return;progressBusy=true;
        // Snapshots the values to send. sync_initial defaults to the balance before the unsynced
        // delta and is stored so later calls send the same baseline.
        String username=accountName,token=accountToken;int delta=prefs.getInt("sync_delta",0),best=prefs.getInt("pilot_best",0),badge=pilotBadge,initial=prefs.getInt("sync_initial",stars-delta);prefs.edit().putInt("sync_initial",initial).apply();
        // Changes made while the request was running are kept on top of the server's balance. With
        // 10 sent, 15 now recorded and 40 returned, the balance becomes 40 + 15 - 10 = 45. A reply
        // for a token that is no longer current is ignored.
        network.execute(()->{try{JSONObject payload=new JSONObject();payload.put("username",username);payload.put("token",token);payload.put("device",deviceId());payload.put("delta",delta);payload.put("initial_stars",initial);payload.put("best",best);payload.put("badge",badge);payload.put("logout",logout);JSONObject response=postApi("progress.php",payload);post(()->{progressBusy=false;if(!accountToken.equals(token))return;int currentDelta=prefs.getInt("sync_delta",0);stars=Math.max(0,response.optInt("stars")+currentDelta-delta);pilotBadge=Math.max(pilotBadge,response.optInt("badge"));prefs.edit().putInt("stars",stars).putInt("pilot_badge",pilotBadge).putInt("pilot_best",Math.max(prefs.getInt("pilot_best",0),response.optInt("best"))).apply();
            // A finished logout restores the guest stars and badge stashed at login, 25 and 0 if
            // none were stashed; otherwise a sync is repeated if anything changed during the
            // request.
            if(logout){logoutPending=false;useGuest();stars=prefs.getInt("guest_stars",25);pilotBadge=prefs.getInt("guest_badge",0);prefs.edit().putInt("stars",stars).putInt("pilot_badge",pilotBadge).remove("pilot_best").remove("sync_initial").remove("sync_delta").apply();accountNotice("SESIÓN CERRADA · PROGRESO GUARDADO");}
            else if(logoutPending||currentDelta!=delta||pilotBadge!=badge||prefs.getInt("pilot_best",0)!=best)syncProgress(logoutPending);else accountNotice("PROGRESO GUARDADO · "+stars+" ★");});
        }catch(Exception error){post(()->{progressBusy=false;logoutPending=false;accountNotice("NO SE GUARDÓ: "+error.getMessage()+" · REINTENTA EN PILOTO");});}});
    }

    /**
     * The score and stage are captured before the task is queued so a new run can't change what
     * gets submitted; failures are ignored silently.
     */
    private void submitScore() { if(!accountVerified||accountToken.isEmpty())return;int runScore=score,runStage=stage;network.execute(()->{try{JSONObject payload=new JSONObject();payload.put("username",accountName);payload.put("token",accountToken);payload.put("device",deviceId());payload.put("score",runScore);payload.put("stage",runStage);payload.put("daily",dailyKey);JSONObject response=postApi("submit-score.php",payload);if(response.optBoolean("ok"))post(()->{notice="PUNTUACIÓN ENVIADA AL RANKING MUNDIAL";noticeUntil=System.currentTimeMillis()+2100L;invalidate();});}catch(Exception ignored){}});}

    /**
     * Reads the whole version document and flags an update only when its versionCode is greater
     * than the build's own; any error is ignored and simply leaves no update shown.
     */
    private void checkForUpdate() { network.execute(()->{try{HttpURLConnection connection=(HttpURLConnection)new URL(VERSION_URL).openConnection();connection.setConnectTimeout(7000);connection.setReadTimeout(7000);StringBuilder source=new StringBuilder();try(BufferedReader reader=new BufferedReader(new java.io.InputStreamReader(connection.getInputStream(),java.nio.charset.StandardCharsets.UTF_8))){String line;while((line=reader.readLine())!=null)source.append(line);}JSONObject response=new JSONObject(source.toString());int version=response.optInt("versionCode");String name=response.optString("versionName","");if(version>BuildConfig.VERSION_CODE)post(()->{updateAvailable=true;availableVersionName=name;notice="HAY UNA NUEVA VERSIÓN"+(name.isEmpty()?"":" · "+name);noticeUntil=System.currentTimeMillis()+4000;invalidate();});}catch(Exception ignored){}}); }

    /**
     * Fetches the leaderboard, sorts it by score (highest first) on the network thread, and swaps
     * it into worldRanking on the UI thread, which is where the drawing code reads it.
     */
    private void loadWorldRanking() {
        rankingStatus = "Actualizando clasificación...";
        invalidate();
        network.execute(() -> {
            try {
                JSONObject response = getApi("leaderboard.php");
                org.json.JSONArray entries = response.optJSONArray("entries");
                ArrayList<RankingEntry> rows = new ArrayList<>();
                if (entries != null)
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject row = entries.optJSONObject(i);
                        if (row != null) rows.add(new RankingEntry(row.optString("username","PILOTO"), row.optInt("score")));
                    }
                rows.sort((a,b)->Integer.compare(b.score,a.score));
                post(() -> {
                    worldRanking.clear(); worldRanking.addAll(rows);
                    rankingStatus = rows.isEmpty() ? "Aún no hay expediciones verificadas" : "Mejores pilotos verificados";
                    invalidate();
                });
            } catch (Exception error) {
                post(() -> { rankingStatus = "No se pudo conectar con el ranking"; invalidate(); });
            }
        });
    }

    /**
     * Mutable per-enemy state. maxHealth starts at 1 until spawnEnemy sets it from kind. trapHole
     * links the enemy to the hole it is caught in. defeatAt is 0 unless a defeat is scheduled. The
     * climb fields are meaningful only while climbing is true.
     */
    private static final class Enemy {
        int kind,floor,direction,evolution,dropsNeeded,fallDepth,maxHealth=1,damageTaken,climbFromFloor,climbToFloor;
        float x,speed,climbStartX,climbTargetX;boolean buried;Hole trapHole;long nextMove,defeatAt;
        boolean climbing;long climbStartedAt,climbDurationMs;
    }

    /**
     * Joins two neighbouring floors, with below being the larger index. For a ladder with below 3
     * and above 2, canClimbUpFrom is true only from floor 3 and canClimbDownFrom only from floor
     * 2.
     */
    private static final class Ladder {
        final float x;final int below,above;
        Ladder(float x,int below,int above){this.x=x;this.below=below;this.above=above;}
        boolean canClimbUpFrom(int floor){return floor>above&&floor<=below;}
        boolean canClimbDownFrom(int floor){return floor>=above&&floor<below;}
    }
    /**
     * A filled hole is harmless and awaits expiry; an occupied one holds a trapped enemy.
     */
    private static final class Hole{int floor;float x;long expires;boolean filled,occupied;}
    private static final class PowerUp{float x;int floor,kind;}
    }
}
