/*
 * Tests GenericControl's static queries and actions, and the deep-link path, on a launched game.
 * Device state is shaped through Robolectric shadows: system features, intent filters, installed
 * packages, connectivity and started activities. Each query answers 1 or 0, and each test adds
 * only the handlers or state it needs to the bare device that launch provides.
 */
package net.wellarix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import at.ixrelix.murl.host.GameHost;
import at.ixrelix.murl.host.NativeEngine;

import com.villagesgratefulsreplaces.upons.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GenericControlTest
{
    private ActivityController<MainActivity> game;
    private MainActivity activity;
    /**
     * Shadow of the activity's package manager; handle and install register activities and
     * packages through it.
     */
    private ShadowPackageManager packages;

    @Before
    public void launch()
    {
        game = GameHost.launch();
        activity = game.get();
        packages = shadowOf(activity.getPackageManager());
    }

    @Test
    public void deepLinkReachesTheEngineOnNewIntentAndAtLaunch()
    {
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:friend@example.com")));
        game.newIntent(new Intent(Intent.ACTION_MAIN));
        // Neither a mailto view nor a MAIN intent produces a deep-link response.
        assertFalse(NativeEngine.has("ResponseDeepLinkUrl"));
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/invite/7")));
        assertEquals("ResponseDeepLinkUrl(https://example.com/invite/7)", NativeEngine.last("ResponseDeepLinkUrl"));

        // A fresh launch with a view intent is reported too, here with a custom scheme.
        GameHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("wellarix://game/level?id=3")));
        assertEquals("ResponseDeepLinkUrl(wellarix://game/level?id=3)", NativeEngine.last("ResponseDeepLinkUrl"));
    }

    @Test
    public void startsCrashReportingWithNativeCrashes()
    {
        // Crash reporting, including the native kit, is confirmed only through the start message
        // logged under the Fabric tag.
        assertTrue(ShadowLog.getLogsForTag("Fabric").stream()
                .anyMatch(l -> l.msg.equals("Fabric started with kits [Crashlytics, CrashlyticsNdk]")));
    }

    /** Installs an activity of packageName handling action on the MIME type or the URL scheme. */
    private void handle(String packageName, String action, String type, String scheme) throws Exception
    {
        ComponentName handler = new ComponentName(packageName, packageName + ".Handler");
        packages.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents resolved for starting activities only match filters that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null)
        {
            filter.addDataType(type);
        }
        if (scheme != null)
        {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void canSendMessageNeedsTelephonyAndAnSmsApp() throws Exception
    {
        // With both telephony features off, an SMS handler alone is not enough.
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA, false);
        handle("com.example.sms", Intent.ACTION_SEND, "vnd.android-dir/mms-sms", null);
        assertEquals(0, GenericControl.CanSendMessage());
        // CDMA telephony on its own is enough, together with the handler.
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA, true);
        assertEquals(1, GenericControl.CanSendMessage());
    }

    @Test
    public void canSendMessageFallsBackToSmsto() throws Exception
    {
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Telephony without any SMS handler gives 0.
        assertEquals(0, GenericControl.CanSendMessage());
        // An smsto SENDTO handler is enough, even without a handler for the SMS MIME type.
        handle("com.example.sms", Intent.ACTION_SENDTO, null, "smsto");
        assertEquals(1, GenericControl.CanSendMessage());
    }

    @Test
    public void doSendMessageOpensTheSmsScreenWithTheBody() throws Exception
    {
        // With no VIEW handler for the SMS MIME type, the screen cannot open and the call returns
        // 0.
        assertEquals(0, GenericControl.DoSendMessage("+431234", "Join me"));
        handle("com.example.sms", Intent.ACTION_VIEW, "vnd.android-dir/mms-sms", null);
        assertEquals(1, GenericControl.DoSendMessage("+431234", "Join me"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The number and the body travel as the address and sms_body extras.
        assertEquals("+431234", started.getStringExtra("address"));
        assertEquals("Join me", started.getStringExtra("sms_body"));
    }

    @Test
    public void doSendMailWritesTheAttachmentOnceAndStartsTheChooser() throws Exception
    {
        String[] to = {"a@example.com"};
        assertEquals(1, GenericControl.DoSendMail("Score", "My score", "42".getBytes("UTF-8"), "score.txt", to, new String[0]));
        // The second send reuses the file name: the attachment keeps the first content, 42, while
        // the chooser checked below carries the second body.
        assertEquals(1, GenericControl.DoSendMail("Score", "Again", "99".getBytes("UTF-8"), "score.txt", to, new String[0]));

        File attachment = new File(activity.getExternalFilesDir(null), "score.txt");
        assertEquals("42", new String(Files.readAllBytes(attachment.toPath()), "UTF-8"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped inside the chooser as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(to, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body gains a trailing newline.
        assertEquals("Again\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(attachment), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void install(String packageName)
    {
        // A PackageInfo with only a package name is enough for the installed-package checks.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
    }

    @Test
    public void messengerAndWhatsAppAreAvailableOnlyWhenInstalled()
    {
        assertEquals(0, GenericControl.IsFacebookMessengerAvailable());
        assertEquals(0, GenericControl.IsWhatsAppAvailable());
        install("com.facebook.orca");
        assertEquals(1, GenericControl.IsFacebookMessengerAvailable());
        // Each check looks for its own package, so installing one does not make the other
        // available.
        assertEquals(0, GenericControl.IsWhatsAppAvailable());
        install("com.whatsapp");
        assertEquals(1, GenericControl.IsWhatsAppAvailable());
    }

    @Test
    public void networkIsAvailableOnlyWhenConnected()
    {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only a connected active network counts.
        assertEquals(1, GenericControl.IsNetworkAvailable());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, GenericControl.IsNetworkAvailable());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A disconnected network and no active network both give 0.
        assertEquals(0, GenericControl.IsNetworkAvailable());
    }

    @Test
    public void whatsAppShareStartsOnlyWithWhatsApp() throws Exception
    {
        // checkActivities makes starting an unresolved intent throw, and without a WhatsApp
        // handler the share returns 0.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(0, GenericControl.SendWhatsAppMessage("Play with me"));

        handle("com.whatsapp", Intent.ACTION_SEND, "text/plain", null);
        assertEquals(1, GenericControl.SendWhatsAppMessage("Play with me"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The share intent is addressed to the WhatsApp package, with the text as EXTRA_TEXT.
        assertEquals("com.whatsapp", started.getPackage());
        assertEquals("Play with me", started.getStringExtra(Intent.EXTRA_TEXT));
    }
}
