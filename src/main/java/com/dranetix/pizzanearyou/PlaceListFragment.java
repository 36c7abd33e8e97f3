/*
 * Finds pizza places around the user's location with the Places nearby search and lists them. Taps
 * and finished loads go to the host through PlaceListFragmentCallbacks. The first search starts in
 * onCreateOptionsMenu from the last known fix, or from the first location update when there is
 * none; refreshPlacesList starts another with a new radius. Each search is a GetPlacesTask: its
 * background step builds the Place list, and onPostExecute swaps in a new adapter and calls
 * onPlacesLoaded. userLocation and searchRadiusInMeters are shared by these steps and read by the
 * task when it runs.
 */
package com.dranetix.pizzanearyou;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the pizza places around the user's location that the Places nearby search finds within
 * the search radius. The host activity must implement PlaceListFragmentCallbacks.
 */
public class PlaceListFragment extends ListFragment implements LocationListener {
	
	/**
	 * Meters in an international mile. It turns the radius into meters for the request and turns
	 * distances back into miles.
	 */
	final static public double METERS_IN_MILE = 1609.344;
	
	/**
	 * The Places web service's address, from the system property "places.api.url", read each
	 * time a request is built.
	 */
	static String placesApiUrl() {
		return System.getProperty( "places.api.url", "https://maps.googleapis.com/maps/api/place/" );
		}
	
	public interface PlaceListFragmentCallbacks {
		
		public void onListItemClicked( Place place );
		public void onPlacesLoaded( Location userLocation, int searchRadiusInMiles, boolean successfulPlaceLoad );
		
		}
	
	PlaceListFragmentCallbacks callbacks;
	LocationManager locationManager;
	Location userLocation;
	/**
	 * Five miles, the spinner's first entry, until the spinner or the seek bar picks another.
	 */
	double searchRadiusInMeters = 5 * METERS_IN_MILE;
	
	
	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		try {
			callbacks = (PlaceListFragmentCallbacks) activity;
			}
		catch ( ClassCastException e ) {
			throw new ClassCastException( activity.toString() + " must implement PlaceListFragmentCallbacks" );
			}
		}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Without this call onCreateOptionsMenu never runs, and that is where the search starts.
		setHasOptionsMenu( true );
		}
	
	/**
	 * The host's onPlacesLoaded shows the distance spinner of its options menu, so the first
	 * search starts once that menu exists: the fragments' menus are made right after the host's.
	 */
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		
		// The menu can be created more than once. A set locationManager marks that the first time
		// has passed, so the lookup, the listener and the first search happen only once.
		if ( locationManager != null )
			return;
		locationManager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
		userLocation = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
		if ( userLocation == null )
			userLocation = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
		
		// With no fix known yet, the first one that comes starts the search.
		if ( userLocation != null )
			refreshPlacesList( searchRadiusInMeters );
		else
			for ( String provider : locationManager.getProviders( true ) )
				locationManager.requestLocationUpdates( provider, 0, 0, this );
		}
	
	@Override
	public void onLocationChanged( Location location ) {
		// Unregisters this listener from every provider at once, so only the first fix starts a
		// search.
		locationManager.removeUpdates( this );
		userLocation = location;
		refreshPlacesList( searchRadiusInMeters );
		}
	
	@Override
	public void onListItemClick( ListView listView, View view, int position, long id ) {
		callbacks.onListItemClicked( (Place) getListAdapter().getItem( position ));
		}
	
	public void refreshPlacesList( double searchRadiusInMeters ) {
		// Stored so that a location update arriving later also searches with this radius; each
		// call starts a new task.
		this.searchRadiusInMeters = searchRadiusInMeters;
		new GetPlacesTask().execute();
		}
	
	
	/**
	 * One row a place: its name, then its address and its distance in miles.
	 */
	private class PlacesAdapter extends ArrayAdapter<Place> {
		
		public PlacesAdapter( ArrayList<Place> places ) {
			super( getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, places );
			}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			
			View row = super.getView( position, convertView, parent );
			// The distance is shown to one decimal, so 1.96 miles shows as 2.0 and 0.04 as 0.0.
			Place place = getItem( position );
			
			( (TextView) row.findViewById( android.R.id.text1 )).setText( place.getName() );
			( (TextView) row.findViewById( android.R.id.text2 )).setText( place.getAddress() + "\n"
					+ new DecimalFormat( "0.0" ).format( place.getDistance() ) + " " + getString( R.string.miles ) );
			return row;
			}
		}
	
	
	/**
	 * Runs the nearby search off the UI thread. It yields the places found, or null when there
	 * is no location, the request fails or the service answers with an error status.
	 */
	private class GetPlacesTask extends AsyncTask<Void, Void, ArrayList<Place>> {
		
		@Override
		protected ArrayList<Place> doInBackground( Void... params ) {
			
			if ( userLocation == null )
				return null;
			
			// The radius is sent in meters as a double: 5 miles is 5 × 1609.344 = 8046.72.
			String nearbySearchURL = placesApiUrl() + "nearbysearch/json?location=" + userLocation.getLatitude() + ","
					+ userLocation.getLongitude() + "&radius=" + searchRadiusInMeters + "&keyword=pizza&key=YOUR_API_KEY";
			
			try {
				URLConnection connection = new URL( nearbySearchURL ).openConnection();
				BufferedReader in = new BufferedReader( new InputStreamReader( connection.getInputStream() ));
				StringBuilder resp = new StringBuilder();
				String inputLine;
				try {
					while ((inputLine = in.readLine()) != null)
						resp.append( inputLine );
					}
				finally {
					in.close();
					}
				
				JSONObject json = new JSONObject( resp.toString() );
				String status = json.getString( "status" );
				// ZERO_RESULTS is a success with an empty list, so the load still counts as
				// successful; any other status that is not OK gives null.
				if ( !status.equals( "OK" ) && !status.equals( "ZERO_RESULTS" ) )
					return null;
				
				ArrayList<Place> places = new ArrayList<Place>();
				JSONArray results = json.getJSONArray( "results" );
				for ( int i = 0; i < results.length(); i++ ) {
					
					JSONObject result = results.getJSONObject( i );
					// A result lacking geometry.location, place_id or name throws here, and the
					// catch below then discards the whole list, not just that result.
					JSONObject latLng = result.getJSONObject( "geometry" ).getJSONObject( "location" );
					Location placeLocation = new Location( "places" );
					placeLocation.setLatitude( latLng.getDouble( "lat" ));
					placeLocation.setLongitude( latLng.getDouble( "lng" ));
					
					// A missing vicinity becomes an empty string and a missing rating 0, never
					// null, which writeToParcel needs. distanceTo gives meters, so 3218.688 m
					// becomes 2.0 miles.
					places.add( new Place( result.getString( "place_id" ), result.getString( "name" ),
							result.optString( "vicinity" ), result.optDouble( "rating", 0 ), placeLocation,
							userLocation.distanceTo( placeLocation ) / METERS_IN_MILE ));
					}
				return places;
				}
			catch ( Exception e ) {
				e.printStackTrace();
				return null;
				}
			}
		
		@Override
		protected void onPostExecute( ArrayList<Place> places ) {
			
			// A failed load still installs a new, empty adapter, so results from an earlier search
			// never stay on screen.
			setListAdapter( new PlacesAdapter( places != null ? places : new ArrayList<Place>() ));
			// Rounding gives whole miles despite float error: 8046.72 / 1609.344 comes back as 5.
			callbacks.onPlacesLoaded( userLocation, (int) Math.round( searchRadiusInMeters / METERS_IN_MILE ), places != null );
			}
		}
	
	}
