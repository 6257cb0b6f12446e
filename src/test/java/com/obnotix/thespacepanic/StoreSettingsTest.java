/*
 * Tests the store, the ad-consent gate, the house promotion used when no ad loads, settings
 * switches and dialogs, sign-out, and the one-time social bonuses. The ads.fill system property
 * controls whether the stubbed rewarded ad loads. It is read at each load and cleared after every
 * test.
 */
package com.obnotix.thespacepanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StoreSettingsTest extends AppDriver {
    /**
     * System properties last for the whole JVM, so clearing this one lets the next test's ads fill
     * again.
     */
    @After public void fillAgain() { System.clearProperty("ads.fill"); }

    @Test public void theRewardedAdGivesFiveStars() throws Exception {
        startAsGuest();
        run("tap 540 1275");
        assertEquals("STORE", screen());
        // The stubbed ad shows and rewards at once, raising the guest's 25 stars to 30.
        run("tap 540 970");
        until("the reward", 2000, () -> prefs().getInt("stars", 0) == 30);
        run("tap 540 1107");
        assertEquals("HOME", screen());
    }

    @Test public void beforeConsentTheStoreSaysAdPrivacyIsPending() throws Exception {
        phone.start();
        // Without accepting the notice the ad button only shows a notice, and the stars stay at
        // 25.
        run("tap 540 1275", "tap 540 970");
        assertEquals("PRIVACIDAD DE ANUNCIOS PENDIENTE", game("notice"));
        assertEquals(25, prefs().getInt("stars", 0));
    }

    @Test public void withNoAdTheHousePromotionPaysAfterSixSeconds() throws Exception {
        System.setProperty("ads.fill", "false");
        startAsGuest();
        run("tap 540 1275", "tap 540 970");
        assertTrue((boolean) game("houseAdVisible"));
        assertEquals("open: https://play.google.com/store/apps/details?id=com.example.gpscamera\n", run("tap 540 1017"));
        // The promotion pays five stars only after six seconds: nothing after 5500 ms, and the
        // reward by 6200 ms.
        run("tap 540 860", "wait 5500");
        assertEquals(25, prefs().getInt("stars", 0));
        run("wait 700");
        assertEquals(30, prefs().getInt("stars", 0));
        // Closing a second promotion before it pays hides it, and no reward arrives afterwards.
        run("tap 540 970", "tap 540 860", "tap 540 1107");
        assertFalse((boolean) game("houseAdVisible"));
        run("wait 6100");
        assertEquals(30, prefs().getInt("stars", 0));
    }

    @Test public void settingsChoicesDialogsAndLinks() throws Exception {
        startAsGuest();
        String guest = prefs().getString("account_name", "");
        run("tap 968 105", "tap 540 475");
        assertFalse(prefs().getBoolean("touchpad", true));
        // Touchpad back on, then sound and music off.
        run("tap 540 350", "tap 540 620", "tap 540 745");
        assertTrue(prefs().getBoolean("touchpad", false));
        assertFalse(prefs().getBoolean("sound_enabled", true));
        assertFalse(prefs().getBoolean("music_enabled", true));
        assertTrue(run("tap 540 890", "dialog").contains("web: https://arcade-portal.example/legal.html"));
        assertTrue(run("press neutral", "dialog").contains("ESTADÍSTICAS OPCIONALES"));
        run("press positive");
        assertTrue(prefs("optional_usage_metrics").getBoolean("enabled", false));
        // Opting out of statistics leaves only the enabled flag in that file.
        run("tap 540 890", "press neutral", "press negative");
        assertEquals("{enabled=false}", prefs("optional_usage_metrics").getAll().toString());
        assertEquals("open: https://chat.example/invite\n", run("tap 540 1015"));
        assertTrue(run("tap 540 1227", "dialog").contains("OPCIONES DE PRIVACIDAD"));
        // Privacy options, then sign-out, which asks for confirmation first; confirming replaces
        // the guest name.
        run("press positive", "tap 540 1140");
        assertTrue(run("dialog").contains("Se cerrará la sesión"));
        run("press positive");
        assertEquals("HOME", screen());
        assertFalse(guest.equals(prefs().getString("account_name", guest)));
        run("tap 968 105", "tap 540 1310");
        assertEquals("HOME", screen());
    }

    @Test public void socialLinksOfferTheirBonusOncePerNetwork() throws Exception {
        startAsGuest();
        assertEquals("open: https://chat.example/invite\n", run("tap 320 1605"));
        // Returning to the app after a link offers that network's bonus once, raising 25 stars to
        // 45.
        assertTrue(run("pause", "resume", "dialog").contains("BONO SOCIAL · DISCORD"));
        run("press positive");
        assertEquals(45, prefs().getInt("stars", 0));
        // A second visit to the same network shows no dialog, only an already-claimed notice.
        run("tap 320 1605", "pause", "resume");
        assertEquals("dialog: none\n", run("dialog"));
        assertEquals("BONO DE DISCORD YA COBRADO", game("notice"));
        assertEquals("open: https://video.example/@arcade\n", run("tap 760 1605"));
        // The second network's bonus is separate and adds another 20, to 65.
        run("pause", "resume", "press positive");
        assertEquals(65, prefs().getInt("stars", 0));
    }
}
