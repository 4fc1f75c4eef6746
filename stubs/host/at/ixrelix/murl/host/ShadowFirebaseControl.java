// Stand-in for the game's native code behind net.wellarix.app.FirebaseControl: Robolectric shadow
// of its native Reply* methods, recording each reply in NativeEngine.
package at.ixrelix.murl.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(className = "net.wellarix.app.FirebaseControl", isInAndroidSdk = false)
public class ShadowFirebaseControl
{
    @Implementation
    protected static void ReplyLoginStatusChanged()
    {
        NativeEngine.record("ReplyLoginStatusChanged");
    }

    @Implementation
    protected static void ReplyFirstFacebookLogin()
    {
        NativeEngine.record("ReplyFirstFacebookLogin");
    }

    @Implementation
    protected static void ReplyDownloadFile(int status, float progress)
    {
        NativeEngine.record("ReplyDownloadFile", status, progress);
    }

    @Implementation
    protected static void ReplyReceivePlayerData(String strPlayerSaveData)
    {
        NativeEngine.record("ReplyReceivePlayerData", strPlayerSaveData);
    }

    @Implementation
    protected static void ReplyReceivePlayerMetaData(String metaData)
    {
        NativeEngine.record("ReplyReceivePlayerMetaData", metaData);
    }

    @Implementation
    protected static void ReplyReceivePlayerMetaDataTimestamp(double metaData)
    {
        NativeEngine.record("ReplyReceivePlayerMetaDataTimestamp", metaData);
    }

    @Implementation
    protected static void ReplyReceiveFacebookRequests(String strData)
    {
        NativeEngine.record("ReplyReceiveFacebookRequests", strData);
    }

    @Implementation
    protected static void ReplyReceiveInfos(String strData)
    {
        NativeEngine.record("ReplyReceiveInfos", strData);
    }

    @Implementation
    protected static void ReplyReceiveRestores(String strData)
    {
        NativeEngine.record("ReplyReceiveRestores", strData);
    }
}
