/*
 * Hosts the place list and the search controls: it sends each search radius to the place list
 * fragment and opens the details screen when a place in the list is tapped. A radius comes either
 * from the main fragment's find button or from an action-bar spinner of distances, and both paths
 * call refreshPlacesList with meters. The list fragment reports back through onPlacesLoaded. That
 * method records the radius and the user location, moves the spinner to match, and shows the
 * spinner after a successful load. It also unlocks the orientation and clears the initializing
 * flag, so spinner selections start to trigger reloads. The spinner is built in
 * onCreateOptionsMenu, and onPlacesLoaded dereferences it, so the menu must be created before the
 * first load is reported.
 */
package com.dranetix.pizzanearyou;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends ActionBarActivity implements PlaceListFragment.PlaceListFragmentCallbacks,
															MainFragment.OnFindButtonClickedListener {
	
	final static public String PLACE_EXTRA = "com.dranetix.pizzanearyou.PLACE";
	final static public String USER_LOCATION_EXTRA = "com.dranetix.pizzanearyou.USER_LOCATION";

	final static public String RADIUS_IN_MILES_EXTRA = "com.dranetix.pizzanearyou.RADIUS";
	final static public String LATITUDE_EXTRA = "com.dranetix.pizzanearyou.LATITUDE";
	final static public String LONGITUDE_EXTRA = "com.dranetix.pizzanearyou.LONGITUDE";
	
	/**
	 * Stays true until the first onPlacesLoaded; while it is true the spinner listener ignores
	 * every selection, including the one the spinner fires when it is set up.
	 */
	boolean initializing = true;
	/**
	 * Radius in miles of the last load reported by onPlacesLoaded; a spinner selection that maps
	 * to the same radius does not reload.
	 */
	int prevSearchDistance = 0;

	PlaceListFragment placeListFragment;
	
	ActionBar actionBar;
	ActionBar.OnNavigationListener navigationListener;
	
	SearchDistanceSpinnerAdapter spinnerAdapter;
	Spinner searchDistanceSpinner;
	MenuItem spinnerMenuItem;
	/**
	 * Location that came with the last load; it is handed to the details screen as the start point
	 * of a route.
	 */
	Location userLocation;
	
	/**
	 * Shows the distance strings from the resource array, with one layout for the closed spinner
	 * (getView) and another for the drop-down rows.
	 */
	private class SearchDistanceSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter{
		
		Context context;
		ArrayList<String> items;
		
		public SearchDistanceSpinnerAdapter(Context context, int dropdownViewId, ArrayList<String> items ){
			super(context, dropdownViewId, items);
			this.context = context;
			this.items = items;
			}

	
		@Override
		public View getDropDownView( int position, View convertView, ViewGroup parent ){
			
			if ( convertView == null ) {		
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.search_distance_spinner_item,  null);
				}
			
			TextView textView = (TextView)convertView.findViewById(R.id.searchDistanceDropDownTextView);
			textView.setText( items.get(position) );  // display values from the list items
			return convertView;
			
			}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			
			if ( convertView == null ) {
				convertView = getLayoutInflater().inflate(R.layout.search_distance_spinner_view, null);
				}
			
			TextView textview = (TextView)convertView.findViewById(R.id.searchDistanceTextView);
			textview.setText( items.get(position) );
			
			return convertView;
			}
		
	
		}

	
	
    @Override
    protected void onCreate( Bundle savedInstanceState ){
    	
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.activity_main );
        
        // Stays locked until onPlacesLoaded sets SCREEN_ORIENTATION_USER.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LOCKED );
        
		String[] strArray = getResources().getStringArray( R.array.search_distance_list );
        ArrayList<String>searchDistArrayList = new ArrayList<String>( Arrays.asList(strArray) );
        
        // The layout id 0 goes to the superclass, but both view methods inflate their own layouts,
        // so the superclass never builds a view from it.
        spinnerAdapter = new SearchDistanceSpinnerAdapter( this, 0, searchDistArrayList );
        
        
        actionBar = getSupportActionBar();
                
        try {
        	// The fragment is declared in activity_main under this id, so it exists once
        	// setContentView has run.
        	placeListFragment = (PlaceListFragment) getSupportFragmentManager()
        										    .findFragmentById(R.id.placeListFragment);
        	}
        	catch ( Exception e ){
        	throw new ClassCastException( placeListFragment.toString() + " must implement OnLocationFoundListener" );
        	}
        	
        }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        
      }

    
    @Override
    protected void onStop() {
        super.onStop();
        
    }
    
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
    	
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.main, menu );
        searchDistanceSpinner = (Spinner) menu.findItem( R.id.action_distance_spinner).getActionView();
        
		// SDK_INT above 15 means API 16 or later, where setBackground exists; older versions get a
		// plain color through setBackgroundDrawable.
		if (Build.VERSION.SDK_INT > 15) {
			
			// deprecated but safe
			searchDistanceSpinner.setBackground( getResources().getDrawable( R.drawable.apptheme_spinner_background_holo_light ));
			}
		else {			
			// deprecated but safe
			searchDistanceSpinner.setBackgroundDrawable( getResources().getDrawable( R.color.red ));  
			}
			
			
        searchDistanceSpinner.setAdapter( spinnerAdapter );
		searchDistanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

				// spinner triggers itemSelected right after its view is initialized
				//this is a trick to keep it from loading the place list when the spinner is first initalized
				if ( !initializing ) {
					
					// Entries go in 5-mile steps: position 0 gives 5 miles and position 2 gives 15
					// miles. Those miles are then converted to meters with METERS_IN_MILE.
					int searchDistanceInMiles = ( pos + 1 ) * 5;
					
					// also check to make sure the search distance has changed.
					if ( searchDistanceInMiles != prevSearchDistance )
						placeListFragment.refreshPlacesList( searchDistanceInMiles * PlaceListFragment.METERS_IN_MILE );
					
					}
				
				}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
				}
			
			});
        
        spinnerMenuItem = menu.findItem( R.id.action_distance_spinner);
        // Hidden until onPlacesLoaded reports a successful load.
        spinnerMenuItem.setVisible( false );
        
        return true;
    	
    	}
        
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
    	
        return super.onOptionsItemSelected(item);
    	}
    
    
    
	@Override
	public void onListItemClicked( Place place ) {

		Intent intent = new Intent( this, PlaceDetailsActivity.class );
		
		// package up the place object in an extra
		intent.putExtra( PLACE_EXTRA, place );
		
		// user location
		intent.putExtra( USER_LOCATION_EXTRA, userLocation );
		startActivity( intent );
	
		}
	
	
	
	@Override
	public void onFindButtonClicked( int miles ) {
		
		// The seek bar value is passed as it is, so 0 miles gives a 0-meter radius.
		placeListFragment.refreshPlacesList( miles * PlaceListFragment.METERS_IN_MILE );
		
		}
	
	
	
	@Override
	public void onPlacesLoaded( Location userLocation, int searchRadiusInMiles, boolean successfulPlaceLoad ) {
		
		int pos = searchDistanceSpinner.getSelectedItemPosition();
		// Maps the radius back to a spinner index as newPos - 1. For example, 15 miles gives
		// newPos 3 and index 2, and 12 miles gives newPos 2 and index 1 (10 miles).
		int newPos = searchRadiusInMiles / 5;
		// Recorded before the selection is changed, so the selection made below maps to the same
		// radius and the listener does not reload for it.
		prevSearchDistance = searchRadiusInMiles;
		
		if ( successfulPlaceLoad ) {
			
			
			if ( pos != newPos - 1 )  // spinner entries are in 5 mile steps starting at 5 miles
				searchDistanceSpinner.setSelection( newPos - 1 );

			
			
			spinnerMenuItem.setVisible( true );
			}
		
		this.userLocation = userLocation;
		setRequestedOrientation(  ActivityInfo.SCREEN_ORIENTATION_USER );
		// From now on, spinner selections by the user trigger refreshes.
		initializing = false;
		
		}
	
}
