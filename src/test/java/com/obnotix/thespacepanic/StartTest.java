/*
 * Tests the first-start notice: three required boxes gate its accept button, and accepting stores
 * consent and opens the pilot form. A later start shows no notice, and the notice's document links
 * and exit button work.
 */
package com.obnotix.thespacepanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppDriver {
    @Test public void acceptingTheNoticeNeedsTheThreeRequiredBoxesAndShowsThePilotForm() throws Exception {
        phone.start();
        assertTrue(run("dialog").contains("AVISO IMPORTANTE"));
        // Box 4 is optional: with 4, 1 and 2 checked, the accept button stays disabled until box 3
        // is checked.
        run("check 4", "check 1", "check 2");
        assertTrue(run("dialog").contains("positive: ACEPTAR Y CONTINUAR (disabled)"));
        run("check 3");
        assertFalse(run("dialog").contains("(disabled)"));
        String form = run("press positive", "dialog");
        assertTrue(prefs().getBoolean("legal_accepted", false));
        assertEquals("1.1", prefs().getString("privacy_version", ""));
        // Box 4 being checked when accepting turns usage statistics on.
        assertTrue(prefs("optional_usage_metrics").getBoolean("enabled", false));
        assertTrue(form, form.contains("REGISTRO DE PILOTO"));
        assertEquals("HOME", screen());
    }

    @Test public void aLaterStartShowsNoNotice() throws Exception {
        startAsGuest();
        phone.controller.pause().stop().destroy();
        phone.start();
        // Acceptance saved by the earlier start means the restart shows no dialog.
        assertEquals("dialog: none\n", run("dialog"));
    }

    @Test public void exitAndTheNoticeDocumentLinks() throws Exception {
        phone.start();
        assertEquals("open: https://arcade-portal.example/terms.html\nopen: https://arcade-portal.example/privacy.html\n",
                run("press 1", "press 2"));
        // Leaving from the notice finishes the activity without storing acceptance.
        run("press negative");
        assertTrue(phone.activity.isFinishing());
        assertFalse(prefs().getBoolean("legal_accepted", false));
    }
}
