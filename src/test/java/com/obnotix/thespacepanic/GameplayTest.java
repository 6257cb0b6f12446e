/*
 * Tests game rules through the running activity. They cover what a run costs, walking and climbing
 * by touchpad, keyboard and cursor buttons, digging, trapping and dropping invaders, pause, lives
 * and game over, the pilot's falls, invader evolution and clearing a level. Each test sets up
 * positions by writing private fields, then lets frames pass with wait or until and reads the
 * fields back. The place helpers keep floor, y and x consistent using FLOOR_Y.
 */
package com.obnotix.thespacepanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class GameplayTest extends AppDriver {
    /**
     * Y of each floor's line for indices 0 to 5, 160 apart; 5 is the bottom floor.
     */
    private static final float[] FLOOR_Y = {390, 550, 710, 870, 1030, 1190};

    private void play() throws Exception {
        startAsGuest();
        run("tap 540 1055");
        assertEquals("PLAYING", screen());
    }

    private float playerX() { return (float) game("playerX"); }

    private int number(String field) { return (int) game(field); }

    /**
     * Sets floor and y together so the pilot stands 12 above that floor's line. Facing 1 digs to
     * the right: a pilot at x 400 digs a hole at x 462.
     */
    private void place(int floor, float x, int facing) {
        setGame("playerFloor", floor);
        setGame("playerY", FLOOR_Y[floor] - 12f);
        setGame("playerX", x);
        setGame("facing", facing);
    }

    /** Digs with three presses of Z beside the pilot standing on that floor. */
    private void dig(int floor, float x) throws Exception {
        place(floor, x, 1);
        run("key Z", "key Z", "key Z");
    }

    /** Keeps the first invader far up on floor 0; the second walks on the given floor from x. */
    private Object invader(int floor, float x) {
        // Needs at least three enemies at the start: the third is removed and the second is moved,
        // while the first stays where it is.
        list("enemies").remove(2);
        Object invader = list("enemies").get(1);
        place(invader, floor, x);
        return invader;
    }

    private static void place(Object invader, int floor, float x) {
        set(invader, "climbing", false);
        set(invader, "floor", floor);
        set(invader, "x", x);
    }

    private Object bottomLadder() {
        // The ladder whose lower end is floor 5, the pilot's starting floor.
        for (Object ladder : list("ladders")) if ((int) get(ladder, "below") == 5) return ladder;
        throw new AssertionError("no ladder from the bottom floor");
    }

    /** At the ladder from the bottom floor: one climb command, then three dig presses. */
    private void climbOneFloorAndDig(String climb, String dig) throws Exception {
        // The pilot must be at the ladder's x for the climb command to act. The test waits until
        // it arrives on floor 4 and has stopped climbing, then checks 300 ms later that it stayed
        // there.
        setGame("playerX", get(bottomLadder(), "x"));
        run(climb);
        until("a climb to floor 4", 3000, () -> number("playerFloor") == 4 && !(boolean) game("climbing"));
        run("wait 300");
        assertEquals(4, number("playerFloor"));
        run(dig, dig, dig);
        // Three presses of the dig command make exactly one hole.
        assertEquals(1, list("holes").size());
    }

    @Test public void jugarAndArcadeClasicoSpendFiveStarsAndTooFewOpenTheStore() throws Exception {
        play();
        // A guest starts with 25 stars, and JUGAR costs five.
        assertEquals(20, prefs().getInt("stars", 0));
        // Pause, HOME, then ARCADE CLASICO costs five more. After a restart with only 4 stars,
        // JUGAR opens the STORE and charges nothing.
        run("tap 977 1420", "tap 540 1060", "tap 540 1165");
        assertEquals("PLAYING", screen());
        assertEquals(15, prefs().getInt("stars", 0));
        phone.controller.pause().stop().destroy();
        prefs().edit().putInt("stars", 4).commit();
        phone.start();
        run("tap 540 1055");
        assertEquals("STORE", screen());
        assertEquals(4, prefs().getInt("stars", 0));
    }

    @Test public void touchPadAndKeyboardWalkClimbOneFloorAndDig() throws Exception {
        play();
        float start = playerX();
        // Holding right for 400 ms must move the pilot more than 40.
        run("down DPAD_RIGHT", "wait 400", "up DPAD_RIGHT");
        assertTrue(playerX() > start + 40);
        float moved = playerX();
        run("tap 110 1625");
        assertTrue(playerX() < moved);
        climbOneFloorAndDig("tap 220 1525", "key SPACE");
    }

    @Test public void cursorButtonsWalkClimbAndDig() throws Exception {
        startAsGuest();
        // Settings, the touchpad switch off, then back to HOME, so play uses the cursor buttons.
        run("tap 968 105", "tap 540 475", "tap 540 1310");
        assertFalse(prefs().getBoolean("touchpad", true));
        run("tap 540 1055");
        float start = playerX();
        run("tap 135 1542");
        assertTrue(playerX() < start);
        climbOneFloorAndDig("tap 635 1542", "tap 275 1685");
    }

    @Test public void aTrappedInvaderFilledInFallsThroughAlignedHolesAndScores() throws Exception {
        play();
        run("key Z");
        // A Z press before the pilot is placed digs nothing.
        assertEquals(0, (int) game("digStages"));
        assertTrue(list("holes").isEmpty());
        // Both holes end at x 462, one above the other on floors 4 and 3. The second one dug, at
        // index 1, is on floor 3.
        dig(4, 400);
        dig(3, 400);
        Object hole = list("holes").get(1);
        assertEquals(462f, (float) get(hole, "x"), 0.1f);
        Object invader = invader(3, 640);
        until("the invader trapped", 3000, () -> (boolean) get(invader, "buried"));
        assertTrue((boolean) get(hole, "occupied"));
        run("key X");
        // Filling the floor-3 hole drops the invader through the aligned floor-4 hole to floor 5.
        // It is then destroyed, scoring 200 and one kill.
        assertEquals(5, (int) get(invader, "floor"));
        until("the invader destroyed", 2000, () -> !list("enemies").contains(invader));
        assertEquals(200, number("score"));
        assertEquals(1, number("kills"));
    }

    @Test public void pauseStopsTheGameAndItsOxygenUntilResumedOrLeft() throws Exception {
        // Gives every media source a 60 s length, so the home theme can report playing under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        play();
        run("tap 977 1420");
        assertTrue((boolean) game("paused"));
        Object invader = list("enemies").get(0);
        float x = (float) get(invader, "x");
        long levelStart = (long) game("levelStart");
        run("wait 1200");
        // While paused, an invader must not move.
        assertEquals(x, (float) get(invader, "x"), 0f);
        run("tap 540 920");
        assertFalse((boolean) game("paused"));
        // Resuming pushes levelStart forward by at least the 1200 ms spent paused, so the pause
        // uses no oxygen.
        assertTrue((long) game("levelStart") >= levelStart + 1200);
        MediaPlayer music = (MediaPlayer) game("homeTheme");
        // An activity pause also pauses the game and its music.
        run("pause");
        assertTrue((boolean) game("paused"));
        assertFalse(music.isPlaying());
        run("resume");
        assertTrue(music.isPlaying());
        run("tap 540 920", "tap 977 1420", "tap 540 1060");
        assertEquals("HOME", screen());
    }

    @Test public void lostLivesEndOnGameOverWithItsButtonsAndStoredResults() throws Exception {
        prefs().edit().putBoolean("account_verified", true).putString("account_name", "ANA").commit();
        phone.start();
        run("check 1", "check 2", "check 3", "press positive", "tap 540 1055");
        // An invader 20 to the pilot's right on the same floor costs one life, 3 to 2.
        invader(5, playerX() + 20);
        run("wait 100");
        assertEquals(2, number("lives"));
        assertEquals(5, number("playerFloor"));
        // A levelStart 200 s in the past empties the oxygen on the next frame.
        setGame("levelStart", System.currentTimeMillis() - 200_000);
        run("wait 100");
        assertEquals(1, number("lives"));
        setGame("score", 2_600);
        setGame("levelStart", System.currentTimeMillis() - 200_000);
        run("wait 100");
        assertEquals("GAME_OVER", screen());
        assertEquals("OXÍGENO AGOTADO", game("finalReason"));
        assertEquals(1, prefs().getInt("pilot_badge", 0));
        assertFalse(prefs().getString("daily_completed", "").isEmpty());
        // The verified name set before start is stored in the ranking as "ANA|2600".
        assertEquals("ANA|2600", prefs().getString("ranking", ""));
        run("tap 540 1030");
        assertEquals("RANKING", screen());
        // Back from the ranking, then JUGAR, pause and HOME.
        run("tap 540 1090", "tap 540 1055", "tap 977 1420", "tap 540 1060");
        // Forces the screen to the enum's constant at index 3, which the next button taps expect.
        setGame("screen", game("screen").getClass().getEnumConstants()[3]);
        run("tap 540 900");
        assertEquals("HOME", screen());
        setGame("screen", game("screen").getClass().getEnumConstants()[3]);
        run("tap 540 770");
        assertEquals("PLAYING", screen());
    }

    @Test public void fallsOfThePilot() throws Exception {
        play();
        dig(4, 400);
        // Holes end at x 462 on floor 4 and x 362 on floor 3.
        dig(3, 300);
        place(3, 362, 1);
        run("wait 50");
        // Standing over the floor-3 hole at 362 drops the pilot one floor. Floor 4 has no hole
        // there, so the fall stops at 4 and costs no life.
        assertEquals(4, number("playerFloor"));
        assertEquals(3, number("lives"));
        // The new floor-3 hole at 462 lines up with the floor-4 one. The pilot falls to floor 5
        // and loses a life, after which no hole is left.
        dig(3, 400);
        place(3, 462, 1);
        run("wait 50");
        assertEquals(2, number("lives"));
        assertEquals(5, number("playerFloor"));
        assertTrue(list("holes").isEmpty());
    }

    @Test public void aShortFallSparesATougherInvaderAndAClosingHoleEvolvesIt() throws Exception {
        play();
        dig(4, 400);
        Object invader = invader(4, 640);
        set(invader, "kind", 1);
        set(invader, "dropsNeeded", 2);
        set(invader, "maxHealth", 2);
        until("the invader trapped", 3000, () -> (boolean) get(invader, "buried"));
        run("key X", "wait 900");
        assertTrue(list("enemies").contains(invader));
        assertEquals(5, (int) get(invader, "floor"));
        assertEquals(0, number("score"));
        dig(3, 400);
        place(invader, 3, 640);
        until("the invader trapped again", 3000, () -> (boolean) get(invader, "buried"));
        set(list("holes").get(list("holes").size() - 1), "expires", 0L);
        run("wait 50");
        assertFalse((boolean) get(invader, "buried"));
        assertEquals(2, (int) get(invader, "kind"));
        assertEquals(3, (int) get(invader, "dropsNeeded"));
        assertEquals(1, (int) get(invader, "evolution"));
    }

    @Test public void aClearedLevelPaysItsOxygenAndScoreRewardsStarsAndALife() throws Exception {
        play();
        setGame("score", 1_900);
        // An empty enemy list counts as a cleared level on the next frame.
        list("enemies").clear();
        run("wait 50");
        assertEquals(2, number("stage"));
        int bonus = number("score") - 1_900;
        // The oxygen bonus falls slightly as time passes, so only a range of 1190 to 1200 is
        // checked.
        assertTrue(bonus >= 1_190 && bonus <= 1_200);
        // Clearing the level adds 15 stars to the guest's 20 and a fourth life, and stage 2 starts
        // with four invaders.
        assertEquals(20 + 15, prefs().getInt("stars", 0));
        assertEquals(4, number("lives"));
        assertEquals(4, list("enemies").size());
    }
}
