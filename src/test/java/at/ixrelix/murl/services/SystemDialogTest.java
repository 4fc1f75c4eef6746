/*
 * Builds system dialogs through MurlJniBridge, opens them, closes them by button, cancel or engine
 * call, and checks which button index NativeEngine recorded. dialog() creates a dialog with a
 * fixed title and message and then adds its buttons in order. open() shows a dialog and returns
 * the latest AlertDialog. idle() runs the main looper so that queued showing, dismissal and engine
 * callbacks have happened before anything is asserted. Tests follow the order create, add buttons,
 * open; an id that was closed can be opened again until it is destroyed.
 */
package at.ixrelix.murl.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.host.GameHost;
import at.ixrelix.murl.host.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** System dialogs, made and opened through MurlJniBridge; the engine hears which button closed them. */
@RunWith(RobolectricTestRunner.class)
public class SystemDialogTest
{
    private long h;

    @Before
    public void setUp()
    {
        // The activity is not kept: dialogs are found through ShadowAlertDialog instead.
        GameHost.launch();
        h = GameHost.handle();
    }

    @Test
    public void clickedButtonReachesTheEngine()
    {
        // Of two buttons, the first added takes the negative slot and the second the positive one.
        int id = dialog("No", "Yes");
        AlertDialog shown = open(id);
        assertEquals("Quit?", shadowOf(shown).getTitle().toString());
        assertEquals("Leave the game?", shadowOf(shown).getMessage().toString());
        assertEquals("No", shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is run before checking, so the dismissal and the engine report have been
        // processed.
        idle();
        assertFalse(shown.isShowing());
        // The reported index is the order in which the button was added: "Yes" was second, so the
        // report is 1.
        assertEquals("SystemDialogClosed(" + id + ", 1)", NativeEngine.last("SystemDialogClosed"));
    }

    @Test
    public void buttonsTakeSlotsInTheOrderAdded()
    {
        // A lone button sits in the positive slot, and clicking it reports index 0.
        AlertDialog one = open(dialog("OK"));
        assertEquals("OK", one.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        one.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(NativeEngine.last("SystemDialogClosed").endsWith(", 0)"));

        // Three buttons fill negative, neutral and positive in the order added, so the neutral
        // "Later", added second, reports 1.
        AlertDialog three = open(dialog("Back", "Later", "Buy"));
        assertEquals("Back", three.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Later", three.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Buy", three.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        three.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(NativeEngine.last("SystemDialogClosed").endsWith(", 1)"));
    }

    @Test
    public void cancelAndCloseReportNoButton()
    {
        int id = dialog("No", "Yes");
        // Cancelling closes the dialog without a button and is reported as index -1.
        open(id).cancel();
        idle();
        assertEquals("SystemDialogClosed(" + id + ", -1)", NativeEngine.last("SystemDialogClosed"));

        // The same id opens again after a cancel.
        AlertDialog again = open(id);
        // Closing from the engine returns 1 and is also reported as -1, which makes two -1 reports
        // for this id in all.
        assertEquals(1, MurlJniBridge.CloseSystemDialog(h, id));
        idle();
        assertFalse(again.isShowing());
        assertEquals(2, NativeEngine.calls().stream().filter(c -> c.equals("SystemDialogClosed(" + id + ", -1)")).count());
    }

    @Test
    public void destroyedOrButtonlessDialogIsNotShown()
    {
        int id = dialog("OK");
        AlertDialog shown = open(id);
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After DestroySystemDialog the id no longer shows, and a dialog without buttons is not
        // shown either; the latest dialog stays the first one, still closed.
        MurlJniBridge.DestroySystemDialog(h, id);
        MurlJniBridge.OpenSystemDialog(h, id);
        MurlJniBridge.OpenSystemDialog(h, dialog());
        idle();
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertFalse(shown.isShowing());
    }

    private int dialog(String... buttons)
    {
        // Title and message are the same for every dialog made here; only the buttons differ.
        int id = MurlJniBridge.CreateSystemDialog(h, "Quit?", "Leave the game?");
        for (String button : buttons)
        {
            MurlJniBridge.AddSystemDialogButton(h, id, button);
        }
        return id;
    }

    private AlertDialog open(int id)
    {
        // The open call must return 1 and the dialog must be showing after idling, so a test never
        // picks up an older dialog by mistake.
        assertEquals(1, MurlJniBridge.OpenSystemDialog(h, id));
        idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        return shown;
    }

    private static void idle()
    {
        // Runs the tasks queued on the main looper, which Robolectric otherwise leaves waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
