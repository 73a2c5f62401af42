/*
 * Obtains one device location within a deadline, preferring a fine fix, then a coarse fix, then
 * optionally a cached last-known location. requestFix resets per-request state, starts a
 * CountDownTimer and requests one update each for fine and coarse criteria. The fine listener
 * reports through FixCallback at once, while the coarse listener only records its location. When
 * the timer finishes, it removes both listeners and, unless a fine fix was delivered, reports the
 * coarse fix, a cached location or onNoFix. The source code passed to onFix is 1 for fine or GPS,
 * 2 for coarse or network and 3 for passive.
 */
package net.bradetec.android;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;

public class LocationFixer
{
	/**
	 * ageSeconds comes from the elapsed-realtime clock, isCached marks last-known locations, and
	 * mockProviderFlag is 1 when the location comes from a mock provider and 0 otherwise.
	 */
	public interface FixCallback
	{
		void onFix(double latitude, double longitude, float accuracyMeters, double altitudeMeters, double ageSeconds, int source, boolean isCached, int mockProviderFlag);
		void onNoFix();
	}

	private int timeoutMillis;
	private int intervalMillis;
	private boolean requestFreshFix;
	private boolean useCachedFallback;
	
	private boolean gotCoarseFix = false;
	private boolean gotFineFix = false;
	
	private Location bestLocation = null;
	private int fixSource = 0;
	private double fixAgeSeconds = 0.0;

	/**
	 * These are refreshed only when requestFreshFix is true; otherwise they keep what an earlier
	 * call stored, and the timeout fallback may report that value.
	 */
	private Location lastGpsLocation = null;
	private Location lastNetworkLocation = null;
	private Location lastPassiveLocation = null;
	
	public LocationFixer(int timeoutMillis, int intervalMillis, boolean requestFreshFix, boolean useCachedFallback)
	{
		this.timeoutMillis = timeoutMillis;
		this.intervalMillis = intervalMillis;
		this.requestFreshFix = requestFreshFix;
		this.useCachedFallback = useCachedFallback;
	}

	/**
	 * Defaults to a 15 s deadline with 1 s ticks; onTick does nothing, so only the deadline
	 * matters.
	 */
	public LocationFixer(boolean requestFreshFix, boolean useCachedFallback)
	{
		this.timeoutMillis = 15 * 1000;
		this.intervalMillis = 1 * 1000;
		this.requestFreshFix = requestFreshFix;
		this.useCachedFallback = useCachedFallback;
	}
	
	public void requestFix(Context context, final FixCallback callback)
	{
		// Reset so that a reused instance does not report the fix from an earlier request.
		gotCoarseFix = false;
		gotFineFix = false;
		bestLocation = null;
		fixSource = 0;
		fixAgeSeconds = 0.0;

		boolean gpsIsEnabled = false;
		boolean networkIsEnabled = false;

		final LocationManager locationManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
		if( locationManager != null )
		{
			gpsIsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			networkIsEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

			// Without requestFreshFix no updates are requested below, so the request can end only
			// at the timer, with a cached location or onNoFix.
			if( this.requestFreshFix )
			{
				try
				{
					lastGpsLocation = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
					lastNetworkLocation = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
					lastPassiveLocation = locationManager.getLastKnownLocation( LocationManager.PASSIVE_PROVIDER );
				}
				catch( SecurityException se )
				{
					// ignore security exception, we'll just report no fix 
				}
			}
		}
		
		LocationListener gpsLocationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged( Location location )
			{
				// Whatever provider the fine criteria select, its result counts as the fine fix
				// and is reported right away with source 1.
				gotFineFix = true;
				// Age in seconds: a difference of 2,500,000,000 ns gives 2.5 s.
				double currentFixAgeSeconds = (double)(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())/1000000000.0;
				bestLocation = location;
				fixSource = 1;
				fixAgeSeconds = currentFixAgeSeconds;
				callback.onFix( bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(), bestLocation.getAltitude(), fixAgeSeconds, fixSource, false, bestLocation.isFromMockProvider()? 1 : 0 );
			}
			
			@Override
			public void onProviderDisabled(String provider)
			{
			}
	
			@Override
			public void onProviderEnabled(String provider)
			{
			}
	
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}
		};

		LocationListener networkLocationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged( Location location )
			{
				// Only recorded here; the timer's finish reports it, and a later fine fix
				// overwrites bestLocation.
				gotCoarseFix = true;
				double currentFixAgeSeconds = (double)(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())/1000000000.0;
				bestLocation = location;
				fixSource = 2;
				fixAgeSeconds = currentFixAgeSeconds;
			}
			
			@Override
			public void onProviderDisabled(String provider)
			{
			}
	
			@Override
			public void onProviderEnabled(String provider)
			{
			}
	
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}
		};
		
		// setup a timer that will force timeout if we're taking too long to get a fix
		CountDownTimer responseTimeout = new CountDownTimer( timeoutMillis, intervalMillis )
		{
			@Override
			public void onFinish()
			{
				// cancel any updates
				if( gpsLocationListener != null )
				{
					locationManager.removeUpdates( gpsLocationListener );
				}
				if( networkLocationListener != null )
				{
					locationManager.removeUpdates( networkLocationListener );
				}

				// without a fine fix, fall back to the coarse fix or a cached location
				if( !gotFineFix )
				{
					// This is reached only when no fine fix arrived, because the fine listener has
					// already delivered any fine fix it received.
					if( gotCoarseFix )
					{
						if( bestLocation != null )
						{
							// report the coarse fix
							callback.onFix( bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(), bestLocation.getAltitude(), fixAgeSeconds, fixSource, false, bestLocation.isFromMockProvider()? 1 : 0 );
						}
					}
					else
					{
						// Cached fallbacks are tried in GPS, network, passive order and are
						// reported with isCached true and source 1, 2 or 3.
						if( useCachedFallback && lastGpsLocation != null )
						{
							double cachedFixAgeSeconds = (double)(SystemClock.elapsedRealtimeNanos() - lastGpsLocation.getElapsedRealtimeNanos())/1000000000.0;
							callback.onFix( lastGpsLocation.getLatitude(), lastGpsLocation.getLongitude(), lastGpsLocation.getAccuracy(), lastGpsLocation.getAltitude(), cachedFixAgeSeconds, 1, true, lastGpsLocation.isFromMockProvider()? 1 : 0 );
						}
						else if( useCachedFallback && lastNetworkLocation != null )
						{
							double cachedFixAgeSeconds = (double)(SystemClock.elapsedRealtimeNanos() - lastNetworkLocation.getElapsedRealtimeNanos())/1000000000.0;
							callback.onFix( lastNetworkLocation.getLatitude(), lastNetworkLocation.getLongitude(), lastNetworkLocation.getAccuracy(), lastNetworkLocation.getAltitude(), cachedFixAgeSeconds, 2, true, lastNetworkLocation.isFromMockProvider()? 1 : 0 );
						}
						else if( useCachedFallback && lastPassiveLocation != null )
						{
							double cachedFixAgeSeconds = (double)(SystemClock.elapsedRealtimeNanos() - lastPassiveLocation.getElapsedRealtimeNanos())/1000000000.0;
							callback.onFix( lastPassiveLocation.getLatitude(), lastPassiveLocation.getLongitude(), lastPassiveLocation.getAccuracy(), lastPassiveLocation.getAltitude(), cachedFixAgeSeconds, 3, true, lastPassiveLocation.isFromMockProvider()? 1 : 0 );
						}						
						else
						{
							// no location available, just time out
							callback.onNoFix();
						}
					}
				}
			}
			
			@Override
			public void onTick( long millisUntilFinished )
			{
				
			}
		};
		// The timer starts before any update is requested, so it still finishes and reports if
		// both providers are disabled or a request throws SecurityException.
		responseTimeout.start();
		
		// The coarse request is made before the fine one; both are single updates, so each
		// listener fires at most once before the finish removes it.
		if( networkIsEnabled )
		{
			Criteria networkCriteria = new Criteria();
			networkCriteria.setAccuracy( Criteria.ACCURACY_COARSE );
			if( requestFreshFix )
			{
				try
				{
					locationManager.requestSingleUpdate( networkCriteria, networkLocationListener, null );
				}
				catch( SecurityException se )
				{
					// ignore security exception, we'll just report no fix 
				}
			}
		}
		
		if( gpsIsEnabled )
		{
			Criteria gpsCriteria = new Criteria();
			gpsCriteria.setAccuracy( Criteria.ACCURACY_FINE );
			if( requestFreshFix )
			{
				try
				{
					locationManager.requestSingleUpdate( gpsCriteria, gpsLocationListener, null );
				}
				catch( SecurityException se )
				{
					// ignore security exceptions, we'll just report no fix
				}
			}
		}		
	}
}
