// Stand-in for the game's native code behind net.wellarix.app.FacebookControl: Robolectric shadow
// of its native Reply* methods, recording each reply in NativeEngine.
package at.ixrelix.murl.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(className = "net.wellarix.app.FacebookControl", isInAndroidSdk = false)
public class ShadowFacebookControl
{
	@Implementation
	protected static void ReplyLogin(boolean succeeded, String errorDescription)
	{
		NativeEngine.record("ReplyLogin", succeeded, errorDescription);
	}

	@Implementation
	protected static void ReplyInvite(boolean succeeded, String errorDescription)
	{
		NativeEngine.record("ReplyInvite", succeeded, errorDescription);
	}

	@Implementation
	protected static void ReplyGameRequest(int numMembers, String errorDescription)
	{
		NativeEngine.record("ReplyGameRequest", numMembers, errorDescription);
	}

	@Implementation
	protected static void ReplyMessenger(boolean succeeded, String errorDescription)
	{
		NativeEngine.record("ReplyMessenger", succeeded, errorDescription);
	}
}
