// Stand-in for the game's native code behind net.wellarix.app.GenericControl: Robolectric shadow of
// its native method, recording what reaches the engine in NativeEngine.
package at.ixrelix.murl.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(className = "net.wellarix.app.GenericControl", isInAndroidSdk = false)
public class ShadowGenericControl
{
    @Implementation
    protected static void ResponseDeepLinkUrl(String url)
    {
        NativeEngine.record("ResponseDeepLinkUrl", url);
    }
}
