/*
 * Sets the layout during platform setup and gives the GL view and the startup view from it to
 * MurlActivityAndroidMarket. The same four add-on class paths are returned both as libraries and
 * as JNI class names. A new intent becomes the activity's intent and is passed on to
 * GenericControl's shared instance.
 */
package com.villagesgratefulsreplaces.upons;

import android.content.Intent;
import android.view.View;

import at.ixrelix.murl.googleplay.MurlActivityAndroidMarket;
import net.wellarix.app.GenericControl;

/**
 * The game's activity: a GL view under a startup view, the game's add-ons, and Google Play as its
 * store.
 */
public class MainActivity extends MurlActivityAndroidMarket
{
	private static final String[] ADDONS = {
		"net/wellarix/app/GenericControl",
		"net/wellarix/app/NotificationControl",
		"net/wellarix/app/FacebookControl",
		"net/wellarix/app/FirebaseControl",
	};

	@Override
	public void onPlatformSetup()
	{
		setContentView(R.layout.main);
	}

	@Override
	public View getGLView()
	{
		return findViewById(R.id.gl_view);
	}

	@Override
	public View getStartupView()
	{
		return findViewById(R.id.startup_view);
	}

	@Override
	public String[] getLibraries()
	{
		return ADDONS;
	}

	@Override
	public String[] getJniClassNames()
	{
		return ADDONS;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls return this intent rather than the one that
		// launched the activity.
		setIntent(intent);
		GenericControl.sGenericControl.onNewIntent(intent);
	}
}
