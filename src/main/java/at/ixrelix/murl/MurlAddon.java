package at.ixrelix.murl;

import android.content.Intent;
import android.os.Bundle;

/**
 * An addon created by MurlPlatform from the activity's library names; it receives every activity
 * lifecycle call the platform forwards.
 */
public interface MurlAddon
{
	void onCreate(Bundle savedInstanceState);

	void onStart();

	void onResume();

	void onSaveInstanceState(Bundle outState);

	void onPause();

	void onStop();

	void onDestroy();

	void onRestart();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
