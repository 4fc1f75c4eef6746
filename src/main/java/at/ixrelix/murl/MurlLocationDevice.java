package at.ixrelix.murl;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

/**
 * Location updates for the GL view through LocationManager. Fixes and provider status go to the
 * engine; the declination of the last fix corrects the heading.
 */
@SuppressWarnings("deprecation")
public class MurlLocationDevice implements LocationListener
{
	private final MurlGLView view;
	private final LocationManager locationManager;
	private float declination = 0;

	public MurlLocationDevice(Context context, MurlGLView view)
	{
		this.view = view;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean hasProviders()
	{
		// The passive provider is always there but never chosen, so only a provider that
		// registerLocationUpdates could pick counts.
		return locationManager != null && locationManager.getBestProvider(new Criteria(), true) != null;
	}

	/**
	 * distanceFilter is the distance in meters a fix must move before it is reported; an accuracy
	 * of 100 meters or better asks for a fine provider.
	 */
	public void registerLocationUpdates(float distanceFilter, float accuracy)
	{
		Criteria criteria = new Criteria();
		criteria.setAccuracy(accuracy <= 100 ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider == null)
		{
			MurlLog.logDebug("Murl", "MurlLocationDevice::registerLocationUpdates(): no provider");
			return;
		}
		try
		{
			locationManager.requestLocationUpdates(provider, 0, distanceFilter, this, Looper.getMainLooper());
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null)
			{
				onLocationChanged(last);
			}
		}
		catch (SecurityException ex)
		{
			MurlLog.logDebug("Murl", "MurlLocationDevice::registerLocationUpdates(): " + ex.toString());
		}
	}

	public void unregisterLocationUpdates()
	{
		locationManager.removeUpdates(this);
	}

	public synchronized float getDeclination()
	{
		return declination;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		synchronized (this)
		{
			declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), location.getTime()).getDeclination();
		}
		if (!view.isActive())
		{
			return;
		}
		float verticalAccuracy = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : 0;
		MurlJniBridge.LocationChanged(view.getNativePlatform(), location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), verticalAccuracy, location.getBearing());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		sendStatus(status);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		sendStatus(LocationProvider.AVAILABLE);
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		sendStatus(LocationProvider.OUT_OF_SERVICE);
	}

	private void sendStatus(int status)
	{
		// Like touch and sensor events, nothing reaches the engine while the view is inactive.
		if (view.isActive())
		{
			MurlJniBridge.LocationStatusChanged(view.getNativePlatform(), status);
		}
	}
}
