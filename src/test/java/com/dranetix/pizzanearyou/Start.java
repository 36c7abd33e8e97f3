/*
 * Shared launcher for the app under Robolectric: main runs showFirstScreen through JUnit and
 * prints the list, and the tests use the static helpers. launch sets the Places address and a GPS
 * fix before building MainActivity. waitFor then pumps the main looper until the background load
 * ends. stubAddress starts one local Places server on a free port the first time it is needed.
 */
package com.dranetix.pizzanearyou;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import places.PlacesStub;

/**
 * Starts the app on Robolectric, its Android host here, against the Places stand-in in stubs/, at
 * the location given by -Dlat and -Dlng, and prints the first screen. The tests launch it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	/**
	 * The default fix, used by the tests and by showFirstScreen when -Dlat or -Dlng is absent.
	 */
	static final double LAT = 40.75, LNG = -73.99;
	/**
	 * Started once and shared by every test in the JVM; nothing here stops it.
	 */
	static HttpServer stub;
	
	public static void main( String[] args ) {
		// Running through JUnit gives showFirstScreen the Robolectric runner and its Android
		// environment, which a direct call would lack.
		Result result = JUnitCore.runClasses( Start.class );
		result.getFailures().forEach( failure -> System.out.println( failure.getTrace() ));
		System.exit( result.wasSuccessful() ? 0 : 1 );
		}
	
	@Test
	public void showFirstScreen() throws Exception {
		
		MainActivity activity = launch( stubAddress(), Double.parseDouble( System.getProperty( "lat", "" + LAT )),
				Double.parseDouble( System.getProperty( "lng", "" + LNG )));
		
		System.out.println( "Search distance: " + activity.searchDistanceSpinner.getSelectedItem()
				+ ( activity.spinnerMenuItem.isVisible() ? "" : " (no places loaded)" ));
		ListView list = activity.placeListFragment.getListView();
		for ( int i = 0; i < list.getCount(); i++ ) {
			View row = list.getAdapter().getView( i, null, list );
			// The address and distance lines of each row are indented by two spaces under the
			// name.
			System.out.println( text( row, android.R.id.text1 ) + "\n  " + text( row, android.R.id.text2 ).replace( "\n", "\n  " ));
			}
		}
	
	static String text( View view, int id ) {
		return ( (TextView) view.findViewById( id )).getText().toString();
		}
	
	/**
	 * The address of the Places stand-in, started on a free port the first time.
	 */
	static String stubAddress() throws Exception {
		if ( stub == null )
			stub = PlacesStub.start( 0 );
		// Port 0 let the system choose, so the bound port is read back from the server.
		return "http://127.0.0.1:" + stub.getAddress().getPort() + "/";
		}
	
	/**
	 * Points the app at the given Places address, puts the device at the given location, starts
	 * MainActivity as Android does and waits for its first load.
	 */
	static MainActivity launch( String placesApiUrl, double lat, double lng ) {
		
		System.setProperty( "places.api.url", placesApiUrl );
		// A last known GPS fix makes the list fragment search at once instead of waiting for an
		// update.
		locationManager().setLastKnownLocation( LocationManager.GPS_PROVIDER, fix( lat, lng ));
		
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// The helpers treat initializing turning false as the end of the first load.
		waitFor( () -> !activity.initializing );
		return activity;
		}
	
	static ShadowLocationManager locationManager() {
		return shadowOf( (LocationManager) RuntimeEnvironment.getApplication().getSystemService( Context.LOCATION_SERVICE ));
		}
	
	static Location fix( double lat, double lng ) {
		Location location = new Location( LocationManager.GPS_PROVIDER );
		location.setLatitude( lat );
		location.setLongitude( lng );
		return location;
		}
	
	/**
	 * Runs the main looper until the condition holds; the app's requests run on real threads.
	 */
	static void waitFor( BooleanSupplier condition ) {
		
		long deadline = System.currentTimeMillis() + 10000;
		while ( !condition.getAsBoolean() ) {
			if ( System.currentTimeMillis() > deadline )
				throw new AssertionError( "timed out" );
			// idle runs main-looper work posted from the request threads, such as onPostExecute;
			// the sleep gives those threads time to finish.
			shadowOf( Looper.getMainLooper() ).idle();
			try { Thread.sleep( 10 ); } catch ( InterruptedException e ) { throw new AssertionError( e ); }
			}
		}
	
	}
