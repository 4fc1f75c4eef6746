/*
 * Checks the engine's file-system and preference calls by going through MurlJniBridge with the
 * handle of a freshly launched game host. The results are compared with the activity's own
 * folders, with files written directly with java.nio and with its private preferences. setUp runs
 * before each test: it launches the activity and takes the handle that the bridge calls here take
 * as their first argument. Flags come back as ints (1 yes, 0 no), folders as strings where ""
 * means none, and file contents as byte arrays where null means no file.
 */
package at.ixrelix.murl.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.host.GameHost;

import com.villagesgratefulsreplaces.upons.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Files and settings, called through MurlJniBridge as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndSettingsTest
{
    /**
     * Kept so expected paths and preferences can be read from the same activity the bridge answers
     * for.
     */
    private MainActivity activity;
    private long h;

    @Before
    public void setUp()
    {
        // Launch comes before handle(), in that order; the folder and the "hiscore" key are
        // expected absent at the start of their tests.
        activity = GameHost.launch().get();
        h = GameHost.handle();
    }

    @Test
    public void foldersAreCreatedAndFilesTellFromFolders() throws Exception
    {
        // The PRIVATE folder is the activity's files dir, and the new folder is two levels down,
        // so after CreateFolder both "saves" and "slot1" must exist.
        File dir = new File(MurlJniBridge.GetCategoryPath(h, "PRIVATE"), "saves/slot1");
        assertEquals(0, MurlJniBridge.FolderExists(h, dir.getPath()));
        assertEquals(1, MurlJniBridge.CreateFolder(h, dir.getPath()));
        assertEquals(1, MurlJniBridge.FolderExists(h, dir.getPath()));
        // Creating a folder that already exists still reports 1, so callers need not check first.
        assertEquals(1, MurlJniBridge.CreateFolder(h, dir.getPath()));
        // FileExists answers 0 for a folder: it is only true for regular files.
        assertEquals(0, MurlJniBridge.FileExists(h, dir.getPath()));

        File save = new File(dir, "game.sav");
        // Written with java.nio rather than through the bridge, so the checks see a file the
        // engine did not make.
        Files.write(save.toPath(), new byte[] { 1 });
        assertEquals(1, MurlJniBridge.FileExists(h, save.getPath()));
        assertEquals(0, MurlJniBridge.FolderExists(h, save.getPath()));
        // A file in the way: no folder can be made there.
        assertEquals(0, MurlJniBridge.CreateFolder(h, save.getPath()));
    }

    @Test
    public void categoryPathsNameTheAppsFolders()
    {
        // Each category name gives one fixed location, compared here with the activity's own
        // paths.
        assertEquals("/", MurlJniBridge.GetCategoryPath(h, "ROOT"));
        assertEquals(activity.getApplicationInfo().dataDir, MurlJniBridge.GetCategoryPath(h, "APPLICATION"));
        // CURRENT and RESOURCE give the empty string, the same answer as an unknown name.
        assertEquals("", MurlJniBridge.GetCategoryPath(h, "CURRENT"));
        assertEquals("", MurlJniBridge.GetCategoryPath(h, "RESOURCE"));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), MurlJniBridge.GetCategoryPath(h, "SHARED"));
        assertEquals(activity.getFilesDir().getPath(), MurlJniBridge.GetCategoryPath(h, "PRIVATE"));
        assertEquals(activity.getCacheDir().getPath(), MurlJniBridge.GetCategoryPath(h, "CACHE"));
        // TEMPORARY is not a folder of its own: it gives the same cache dir as CACHE.
        assertEquals(activity.getCacheDir().getPath(), MurlJniBridge.GetCategoryPath(h, "TEMPORARY"));
        assertEquals(activity.getApplicationInfo().nativeLibraryDir, MurlJniBridge.GetCategoryPath(h, "LIBRARY"));
        // Names match exactly; anything else has no folder.
        assertEquals("", MurlJniBridge.GetCategoryPath(h, "private"));
    }

    @Test
    public void filesAreMappedFromAssetsAndCategoryFolders() throws Exception
    {
        // A RESOURCE name is looked up among the app's assets; the bytes come back whole and
        // text() decodes them as UTF-8.
        assertEquals("sample asset\n", text(MurlJniBridge.MapFileOldVersion(h, "sample.txt", "RESOURCE")));
        // For a folder category the name is joined to that category's folder, so a file written
        // into getCacheDir() is found under CACHE.
        Files.write(new File(activity.getCacheDir(), "level.dat").toPath(), "level 3".getBytes(StandardCharsets.UTF_8));
        assertEquals("level 3", text(MurlJniBridge.MapFileOldVersion(h, "level.dat", "CACHE")));

        // A missing file gives null, not an empty array, whether the lookup is in a folder or
        // among the assets.
        assertNull(MurlJniBridge.MapFileOldVersion(h, "missing.dat", "CACHE"));
        assertNull(MurlJniBridge.MapFileOldVersion(h, "missing.txt", "RESOURCE"));
    }

    @Test
    public void resourceFileHandleIsNoneOnTheJvmHost()
    {
        // The asset opens as a descriptor (stored uncompressed), but the JVM's FileDescriptor keeps
        // its number in "fd", not Android's "descriptor", so no handle is handed out or mapped.
        assertNull(MurlJniBridge.GetResourceFileHandle(h, "sample.txt"));
        assertNull(MurlJniBridge.GetResourceFileHandle(h, "missing.txt"));
        // Releasing a handle that was never handed out returns 0.
        assertEquals(0, MurlJniBridge.ReleaseResourceFileHandle(h, 3));
    }

    @Test
    public void preferencesAreSetReadAndRemoved()
    {
        assertEquals(0, MurlJniBridge.PreferenceExists(h, "hiscore"));
        // An absent key reads as "" rather than null.
        assertEquals("", MurlJniBridge.GetPreferenceValue(h, "hiscore"));

        assertEquals(1, MurlJniBridge.SetPreferenceValue(h, "hiscore", "4200"));
        assertEquals(1, MurlJniBridge.PreferenceExists(h, "hiscore"));
        assertEquals("4200", MurlJniBridge.GetPreferenceValue(h, "hiscore"));
        // The bridge writes the same store that getPreferences(MODE_PRIVATE) reads, under the same
        // key.
        assertEquals("4200", activity.getPreferences(Context.MODE_PRIVATE).getString("hiscore", null));

        assertEquals(1, MurlJniBridge.PreferenceRemove(h, "hiscore"));
        assertEquals(0, MurlJniBridge.PreferenceExists(h, "hiscore"));
        // After removal the key reads exactly as before it was set: absent and "".
        assertEquals("", MurlJniBridge.GetPreferenceValue(h, "hiscore"));
    }

    private static String text(byte[] data)
    {
        // Null passes through, so assertNull and assertEquals can both use this helper.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
