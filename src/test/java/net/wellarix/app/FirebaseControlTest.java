/*
 * Tests the static entry points that native code calls on FirebaseControl by running the whole
 * game under Robolectric. Results are checked through analytics, the database, the storage folder
 * and the calls recorded by NativeEngine. Each test starts from launch, which points storage at a
 * fresh temporary folder, brings the game up and waits for a user id. Jobs answer 1 when accepted
 * and 0 when refused, and their later replies are awaited by polling while GameHost.idle runs the
 * main looper and the render thread. The private helpers at the end wrap this polling, database
 * reads, storage objects and reply filtering.
 */
package net.wellarix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import at.ixrelix.murl.host.GameHost;
import at.ixrelix.murl.host.NativeEngine;

import com.facebook.AccessToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.a_2;
import com.google.firebase.database.b_2;
import com.google.firebase.database.n;
import com.villagesgratefulsreplaces.upons.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** FirebaseControl's jobs as native code and the add-on lifecycle run them, on the Firebase replacements. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseControlTest {
    /**
     * Storage root for one test: objects to download go under packages/ here, and uploaded logs
     * appear under logs/<user id>/.
     */
    @Rule public TemporaryFolder bucket = new TemporaryFolder();

    /**
     * Controller of the running activity, so tests can drive its lifecycle, such as pause and
     * stop.
     */
    private ActivityController<MainActivity> game;
    /**
     * User id captured after launch; later asserts compare against it to tell whether a sign-in
     * kept the user or replaced it.
     */
    private String id;

    @Before
    public void launch() {
        // Set before launch so storage works in this test's empty folder and nothing carries over
        // between tests.
        System.setProperty("firebase.storage.dir", bucket.getRoot().getPath());
        // Runs before launch, so the id awaited below is the one the game's own start produces,
        // not one held over from an earlier test.
        FirebaseAuth.getInstance().d();
        game = GameHost.launch();
        // The id arrives asynchronously, so launch returning does not yet guarantee it; await
        // polls until it is non-null.
        await(() -> FirebaseControl.GetFirebaseUserId() != null);
        id = FirebaseControl.GetFirebaseUserId();
    }

    @Test
    public void startSignsInAnonymouslyThroughTheListenerAndStopRemovesIt() {
        assertTrue(FirebaseAuth.getInstance().a().e());
        // The start path logs the new id under the Murl tag, and logged requires an exact match of
        // the whole message.
        assertTrue(logged("FirebaseControl.FirebaseAuth Anonymous ID: " + id));
        // User id forwarding is turned on first, so analytics would follow any user change that
        // still reached it.
        FirebaseControl.SetUserIdEnabled(true);
        // Stopping the activity is what must detach the auth listener that the test name refers
        // to.
        game.pause().stop();
        // The await below shows that this call yields a different user id.
        FirebaseAuth.getInstance().c();
        await(() -> !id.equals(FirebaseControl.GetFirebaseUserId()));
        // The extra idle gives a late listener callback time to run before the check that
        // analytics still holds the first id.
        GameHost.idle(50);
        assertEquals(id, analytics().getUserId());
    }

    @Test
    public void analyticsRecordsWhatNativeCodeSends() {
        FirebaseControl.SetUserIdEnabled(false);
        // With forwarding disabled, analytics must not carry the user id.
        assertNotEquals(id, analytics().getUserId());
        FirebaseControl.SetUserIdEnabled(true);
        FirebaseControl.SetUserProperty("level", "3");
        // Both key-value pairs end up in the recorded event as buy {item=sword, price=5}.
        assertEquals(1, FirebaseControl.LogEventWithParamStringLong("buy", "item", "sword", "price", 5));
        assertEquals(1, FirebaseControl.LogEventWithParams("bonus", new String[] {"a", "b"}, new long[] {1, 2}));
        // Key and value arrays of different lengths (1 against 2) are refused with 0, and the
        // final event list confirms that nothing was recorded.
        assertEquals(0, FirebaseControl.LogEventWithParams("bonus", new String[] {"a"}, new long[] {1, 2}));
        FirebaseControl.SetAnalyticsCollectionEnabled(false);
        // With collection disabled the call still returns 1, yet the event is missing from
        // getEvents, so 1 means only that the call was accepted.
        assertEquals(1, FirebaseControl.LogEvent("ignored"));
        FirebaseAnalytics analytics = analytics();
        assertEquals(id, analytics.getUserId());
        assertEquals(Collections.singletonMap("level", "3"), analytics.getUserProperties());
        assertFalse(analytics.isAnalyticsCollectionEnabled());
        // Events appear in call order, and only the two accepted ones are there.
        assertEquals(List.of("buy {item=sword, price=5}", "bonus {a=1, b=2}"), analytics.getEvents());
    }

    @Test
    public void playerDataRoundTripsAndNeedsAUser() {
        // Writes the metadata, the save string and a backup keyed b1 under users/<id>, which the
        // read-back and the replies below confirm.
        assertEquals(1, FirebaseControl.DoSendPlayerData("{\"level\":3}", "save-1", "b1", "{\"coins\":5}"));
        assertEquals(1, FirebaseControl.DoReceivePlayerData());
        assertEquals(1, FirebaseControl.DoReceivePlayerMetaData());
        // Both reads reply asynchronously; the test waits for the metadata reply before asserting
        // either one.
        await(() -> NativeEngine.has("ReplyReceivePlayerMetaData("));
        assertEquals("ReplyReceivePlayerData(save-1)", NativeEngine.last("ReplyReceivePlayerData"));
        assertEquals("ReplyReceivePlayerMetaData({\"level\":3})", NativeEngine.last("ReplyReceivePlayerMetaData"));
        // The number 5 in the backup JSON comes back from the database as a Long, so it is
        // compared as 5L.
        assertEquals(Map.of("coins", 5L), read("users/" + id + "/playerDataBackups/b1"));
        // Once a timestamp of 1500 is stored, the metadata request also reports it, as 1500.0, so
        // it reaches native code as a floating-point value.
        db("users/" + id + "/playerDataTimestamp").a((Object) 1500L);
        FirebaseControl.DoReceivePlayerMetaData();
        await(() -> NativeEngine.has("ReplyReceivePlayerMetaDataTimestamp(1500.0)"));

        // After this call the user id is null, and every per-user job below is refused with 0.
        FirebaseAuth.getInstance().d();
        assertNull(FirebaseControl.GetFirebaseUserId());
        assertEquals(0, FirebaseControl.DoSendPlayerData("{}", "x", "b", "{}"));
        assertEquals(0, FirebaseControl.DoReceivePlayerData());
        assertEquals(0, FirebaseControl.DoReceivePlayerMetaData());
        assertEquals(0, FirebaseControl.DoSendLogData("log", "l1"));
    }

    @Test
    public void facebookRequestsAreReceivedOnceOrContinuouslyAndSetUsed() {
        // Destination key built from this run's user id, so it does not collide with other runs'
        // requests.
        String dest = "fb-" + id;
        assertEquals(1, FirebaseControl.DoSendFacebookRequest(dest, "r1", "gift"));
        // false asks for a single reply with the pending requests.
        assertEquals(1, FirebaseControl.DoReceiveFacebookRequests(dest, false));
        await(() -> NativeEngine.has("ReplyReceiveFacebookRequests({\"r1\":\"gift\"})"));
        assertEquals(1, FirebaseControl.DoReceiveFacebookRequests(dest, true));
        // A continuous listener is accepted only once; asking again while it is active returns 0.
        assertEquals(0, FirebaseControl.DoReceiveFacebookRequests(dest, true));
        FirebaseControl.DoSendFacebookRequest(dest, "r2", "life");
        // While listening, each new request triggers a reply containing the whole pending set,
        // here r1 and r2.
        await(() -> NativeEngine.has("ReplyReceiveFacebookRequests({\"r1\":\"gift\",\"r2\":\"life\"})"));
        assertEquals(1, FirebaseControl.DoStopReceiveFacebookRequests());
        // Stopping returns 1 only while a listener is active.
        assertEquals(0, FirebaseControl.DoStopReceiveFacebookRequests());
        FirebaseControl.DoSendFacebookRequest(dest, "r3", "more");
        GameHost.idle(50);
        // After stopping, r3 must not appear in any later reply; the idle gives a stray listener
        // time to fire.
        assertFalse(NativeEngine.last("ReplyReceiveFacebookRequests").contains("r3"));

        // Marking r1 used empties the new node for dest and moves the entry under used with a Long
        // timestamp, as assertUsed checks.
        assertEquals(1, FirebaseControl.DoSetFacebookRequestsUsed(dest, "{\"r1\":\"gift\"}"));
        assertNull(read("facebook/request_rewards/new/" + dest));
        assertUsed(read("facebook/request_rewards/used/" + dest), "r1", "gift");
    }

    @Test
    public void infosAndRestoresAreReceivedAndRestoresSetUsed() {
        // Seeds the database directly with Java maps before the receive jobs read it.
        db("infos/android").a((Object) Map.of("version", "2"));
        db("restores/new/" + id).a((Object) Map.of("gems", "10"));
        assertEquals(1, FirebaseControl.DoReceiveInfos());
        assertEquals(1, FirebaseControl.DoReceiveRestores());
        await(() -> NativeEngine.has("ReplyReceiveRestores({\"gems\":\"10\"})"));
        // The infos reply is asserted only after the restores reply has been seen.
        assertEquals("ReplyReceiveInfos({\"version\":\"2\"})", NativeEngine.last("ReplyReceiveInfos"));

        // Restores move from restores/new to restores/used for this user, stamped like the used
        // Facebook requests.
        assertEquals(1, FirebaseControl.DoSetRestoresUsed("{\"gems\":\"10\"}"));
        assertNull(read("restores/new/" + id));
        assertUsed(read("restores/used/" + id), "gems", "10");
    }

    @Test
    public void downloadReportsProgressThenSuccess() throws Exception {
        // Places 200 * 1024 = 204800 seeded random bytes at packages/pack.dat.
        byte[] content = object("pack.dat", 200 * 1024);
        assertEquals(1, FirebaseControl.DoDownloadResourceFile("pack.dat"));
        // Status 0 is the final reply; the status 1 replies before it report progress as a
        // fraction.
        await(() -> NativeEngine.has("ReplyDownloadFile(0"));
        List<String> replies = replies();
        // The first reply is progress, the second-to-last is progress at 1.0, and the last is
        // success at 1.0.
        assertEquals("ReplyDownloadFile(1, 0.32)", replies.get(0));
        assertEquals("ReplyDownloadFile(1, 1.0)", replies.get(replies.size() - 2));
        assertEquals("ReplyDownloadFile(0, 1.0)", replies.get(replies.size() - 1));
        // The download lands in the app's files directory under the same name, byte for byte.
        assertArrayEquals(content, Files.readAllBytes(local("pack.dat").toPath()));
    }

    @Test
    public void missingOrCancelledDownloadsFailAndLeaveNoFile() throws Exception {
        // Nothing is downloading yet, so there is nothing to cancel.
        assertEquals(0, FirebaseControl.DoCancelDownloadFile());
        FirebaseControl.DoDownloadResourceFile("none.dat");
        await(() -> NativeEngine.has("ReplyDownloadFile("));
        // A missing object yields exactly one reply, status 3 at progress 0.0, and no local file.
        assertEquals(List.of("ReplyDownloadFile(3, 0.0)"), replies());
        assertFalse(local("none.dat").exists());

        // 64 << 20 is 67,108,864 bytes, large enough that the transfer is still running when the
        // cancel arrives.
        object("pack.dat", 64 << 20);
        // Drops the replies from the missing-file download, so replies() sees only this one.
        NativeEngine.clear();
        FirebaseControl.DoDownloadResourceFile("pack.dat");
        // Runs the queued main-looper work once so the download starts; the loop then spins for up
        // to 10 s until the local file holds bytes.
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 10_000;
        while (local("pack.dat").length() == 0 && System.currentTimeMillis() < end)
            Thread.onSpinWait();
        // Cancelling a transfer in progress returns 1.
        assertEquals(1, FirebaseControl.DoCancelDownloadFile());
        await(() -> NativeEngine.has("ReplyDownloadFile(2"));
        GameHost.idle(50);
        List<String> replies = replies();
        // The last reply after cancelling is status 2 with progress 0.0, and the partial file is
        // deleted.
        assertEquals("ReplyDownloadFile(2, 0.0)", replies.get(replies.size() - 1));
        assertFalse(local("pack.dat").exists());
        // The cancelled download no longer counts as active.
        assertEquals(0, FirebaseControl.DoCancelDownloadFile());

        FirebaseAuth.getInstance().d();
        // With no user id, the download is refused.
        assertEquals(0, FirebaseControl.DoDownloadResourceFile("pack.dat"));
    }

    @Test
    public void logDataIsUploadedUnderTheUser() throws Exception {
        // The upload is stored under logs/<user id>/<name> in the storage folder.
        assertEquals(1, FirebaseControl.DoSendLogData("crash at 3", "log-1"));
        File uploaded = new File(bucket.getRoot(), "logs/" + id + "/log-1");
        await(uploaded::exists);
        // The idle after the file appears gives the write time to finish before its content is
        // read.
        GameHost.idle(50);
        assertEquals("crash at 3", new String(Files.readAllBytes(uploaded.toPath()), "UTF-8"));
    }

    @Test
    public void facebookSignInLinksOrOnCollisionSignsInAsItsUser() {
        // A random token string gives each run its own credential, and an expiry of Long.MAX_VALUE
        // keeps it from expiring.
        AccessToken token = new AccessToken("token-" + UUID.randomUUID(), "app", "fb-user",
                Collections.<String>emptyList(), Collections.<String>emptyList(), Long.MAX_VALUE);
        // Linking Facebook to the current user keeps its id, and native code is told about the
        // first Facebook login.
        FirebaseControl.sFirebaseControl.SignInWithFacebook(token);
        await(() -> NativeEngine.has("ReplyFirstFacebookLogin("));
        assertEquals(id, FirebaseControl.GetFirebaseUserId());
        assertFalse(FirebaseAuth.getInstance().a().e());

        FirebaseControl.sFirebaseControl.SignOutFromFacebook();
        // After sign-out the test waits for a current user again and expects a different id.
        await(() -> FirebaseAuth.getInstance().a() != null && FirebaseAuth.getInstance().a().e());
        assertNotEquals(id, FirebaseControl.GetFirebaseUserId());
        // Signing in again with the already linked token returns the original id, and this is
        // reported as a login status change.
        FirebaseControl.sFirebaseControl.SignInWithFacebook(token);
        await(() -> NativeEngine.has("ReplyLoginStatusChanged("));
        assertEquals(id, FirebaseControl.GetFirebaseUserId());
    }

    /**
     * Polls up to 500 times with 20 ms of idling each, about 10 s, then fails the test if the
     * condition still does not hold.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            GameHost.idle(20);
        assertTrue(condition.getAsBoolean());
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Murl"))
            if (item.msg.equals(message))
                return true;
        return false;
    }

    private FirebaseAnalytics analytics() {
        return FirebaseAnalytics.getInstance(game.get());
    }

    private static com.google.firebase.database.d db(String path) {
        return com.google.firebase.database.f.a().b().a(path);
    }

    /**
     * Reads once and blocks through await until the callback has run; value[1] marks that it ran,
     * so a null value can still be returned.
     */
    private static Object read(String path) {
        final Object[] value = {null, null};
        db(path).b(new n() {
            @Override public void onDataChange(a_2 snapshot) { value[0] = snapshot.a(); value[1] = true; }
            @Override public void onCancelled(b_2 error) {}
        });
        await(() -> value[1] != null);
        return value[0];
    }

    /**
     * Expects exactly one used entry under any generated key, holding data under key together with
     * a Long timestamp.
     */
    private static void assertUsed(Object used, String key, String data) {
        Map<?, ?> entries = (Map<?, ?>) used;
        assertEquals(1, entries.size());
        Map<?, ?> entry = (Map<?, ?>) entries.values().iterator().next();
        assertEquals(data, entry.get(key));
        assertTrue(entry.get("timestamp") instanceof Long);
    }

    private byte[] object(String name, int size) throws Exception {
        byte[] content = new byte[size];
        // Seeding with the size makes the content repeatable for each size.
        new java.util.Random(size).nextBytes(content);
        // Written where the download jobs look for objects, under packages/.
        File file = new File(bucket.getRoot(), "packages/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return content;
    }

    private File local(String name) {
        return new File(game.get().getFilesDir(), name);
    }

    /**
     * Keeps only the ReplyDownloadFile calls, in recorded order.
     */
    private static List<String> replies() {
        List<String> replies = new ArrayList<>();
        for (String call : NativeEngine.calls())
            if (call.startsWith("ReplyDownloadFile("))
                replies.add(call);
        return replies;
    }
}
