/*
 * Drives the engine's calls into Android system services through MurlJniBridge and checks each
 * effect with Robolectric shadows. Effects are read from the next started intent, the vibrator's
 * recorded pattern, the activity's finishing flag, the host clocks, and a telephony manager whose
 * values the test sets itself. setUp launches a MainActivity and takes its handle first. Each test
 * makes its bridge calls and then inspects the service or state they should have reached.
 */
package at.ixrelix.murl.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.host.GameHost;

import com.villagesgratefulsreplaces.upons.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelephonyManager;

/** System calls through MurlJniBridge: browser, e-mail, vibration, termination, boot time, carrier. */
@RunWith(RobolectricTestRunner.class)
public class SystemCallsTest
{
    private MainActivity activity;
    private long h;

    @Before
    public void setUp()
    {
        activity = GameHost.launch().get();
        h = GameHost.handle();
    }

    @Test
    public void urlOpensInTheBrowser()
    {
        // Opening a URL starts an ACTION_VIEW intent with the parsed URL as its data; the shadow
        // records the intent instead of launching anything.
        MurlJniBridge.OpenUrlInSystemBrowser(h, "https://help.example/faq");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://help.example/faq"), view.getData());
    }

    @Test
    public void emailIsOfferedThroughAChooser()
    {
        // SendEmail returns 1 and wraps the mail intent in a chooser; the to, cc and bcc arrays
        // each go into their own extra unchanged.
        assertEquals(1, MurlJniBridge.SendEmail(h, "Hello", "Body text", new String[] { "to@example.org" },
                new String[] { "cc@example.org" }, new String[] { "bcc@example.org" }));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // message/rfc2822 is the MIME type of an e-mail message, so only apps that accept that
        // type are offered.
        assertEquals("message/rfc2822", mail.getType());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] { "to@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] { "cc@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] { "bcc@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_BCC));
    }

    @Test
    public void rumbleVibratesOnceForThePeriod()
    {
        // The period is turned into a pattern: 250 becomes {0, 250}, which is no delay and then
        // 250 on.
        MurlJniBridge.Rumble(h, 250);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] { 0, 250 }, shadowOf(vibrator).getPattern());
        // A repeat index of -1 means the pattern plays once and does not loop.
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void terminateRequestFinishesTheActivity()
    {
        MurlJniBridge.PostTerminateRequest(h);
        // Terminate is checked through isFinishing: the activity is asked to finish, not checked
        // as destroyed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootTimeIsTheWallClockLessTimeSinceBoot()
    {
        // Robolectric's wall clock is its uptime clock, so the host's boot lies at its epoch.
        long expected = (ShadowSystem.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
        // The answer is a decimal string of whole seconds, and the division truncates; for
        // example, a wall clock of 5000 ms with 2000 ms since boot gives "3".
        assertEquals(Long.toString(expected), MurlJniBridge.GetBootTimeSeconds());
    }

    @Test
    public void carrierComesFromTheSimOperator()
    {
        // The shadowed telephony manager lets the test set the operator values that the bridge
        // reads.
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperatorName("Host Mobile");
        // The SIM operator string is a 3-digit country code followed by the network code, so
        // "310260" splits into "310" and "260".
        telephony.setSimOperator("310260");
        // The carrier name comes from the network operator name, not from the SIM operator.
        assertEquals("Host Mobile", MurlJniBridge.GetTelephonyCarrierName(h));
        assertEquals("310", MurlJniBridge.GetTelephonyCountryCode(h));
        assertEquals("260", MurlJniBridge.GetTelephonyNetworkCode(h));

        // Too short for a country code: both come back empty.
        telephony.setSimOperator("31");
        assertEquals("", MurlJniBridge.GetTelephonyCountryCode(h));
        assertEquals("", MurlJniBridge.GetTelephonyNetworkCode(h));
    }
}
