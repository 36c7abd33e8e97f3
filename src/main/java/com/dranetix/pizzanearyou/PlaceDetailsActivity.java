/*
 * Shows one place's details in a fragment and turns three action-bar items into outside intents:
 * dialing the phone number, a maps route from the user's location to the place, and opening the
 * place's site. MainActivity supplies the place and the user location as intent extras, and the
 * fragment receives those extras as its arguments. The call and site items depend on the phone
 * number and site URL that the fragment's details task stores on the place.
 */
package com.dranetix.pizzanearyou;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

public class PlaceDetailsActivity extends ActionBarActivity implements PlaceDetailsFragment.PlaceDetailsFragmentCallbacks{

	/**
	 * Read from the intent on first creation and from the restored fragment's arguments
	 * afterwards; the menu handlers read its phone number, location and site URL.
	 */
	Place place;
	/**
	 * Read from the intent on every creation; it is the start point of the route.
	 */
	Location userLocation;
	
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
    	
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_place_details );
        
        // The fragment is added only on first creation; on recreation the fragment manager
        // restores the one already in the container.
        if ( savedInstanceState == null ) {
        	PlaceDetailsFragment detailsFragment = new PlaceDetailsFragment();
        	place = getIntent().getParcelableExtra( MainActivity.PLACE_EXTRA );
        	// Passing every extra gives the fragment PLACE_EXTRA under the key it reads.
        	detailsFragment.setArguments( getIntent().getExtras() );
        	
        	getSupportFragmentManager()
            	.beginTransaction()
            	.add( R.id.place_details_container, detailsFragment, "Place Details Fragment" )
            	.commit();
        	
        }
        // On recreation the restored fragment's arguments hold the place, with the details it fetched.
        else
        	place = getSupportFragmentManager().findFragmentById( R.id.place_details_container ).getArguments().getParcelable( MainActivity.PLACE_EXTRA );
        userLocation = getIntent().getParcelableExtra( MainActivity.USER_LOCATION_EXTRA );
        
    
}

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.places, menu );
        return true;
    	}

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
    	
        // Handle item selection
        switch (item.getItemId()) {
        
            case R.id.action_call:
            	String uri = "tel:" + place.getPhoneNumber();
            	// ACTION_DIAL opens the dialer with the number filled in; the user still has to
            	// place the call.
            	Intent callIntent = new Intent( Intent.ACTION_DIAL );
            	callIntent.setData(Uri.parse( uri ));
            	startActivity( callIntent );
            	break;
            
            case R.id.action_find:
            	
            	// Puts the user's latitude,longitude in saddr and the place's in daddr, for
            	// example saddr=40.7,-74.0&daddr=40.71,-74.01. ACTION_VIEW lets the system choose
            	// the app that handles it.
            	String mapsIntentUriString = "http://maps.google.com/maps?saddr=" + userLocation.getLatitude() + "," +
            								 userLocation.getLongitude() + "&" + "daddr=" + place.getLocation().getLatitude() +
            								 "," + place.getLocation().getLongitude();
            	Intent intent = new Intent( android.content.Intent.ACTION_VIEW, 
		                Uri.parse( mapsIntentUriString ));
            	startActivity( intent );
            	break;
            	
            case R.id.action_menu:
            	// Holds the website, or the Places "url" fallback, as stored by the details task;
            	// null until the details have loaded.
            	String browserIntentUriString = place.getSiteUrl();
            	if ( browserIntentUriString == null ) break;
            	Intent browserIntent = new Intent( android.content.Intent.ACTION_VIEW, 
                        Uri.parse( browserIntentUriString ));
            	startActivity( browserIntent );
            	break; 
            	
         
            }
        
        
    // Handled items also reach the superclass, and its result is returned.
    return super.onOptionsItemSelected( item );
    }   


	@Override
	public void onDetailsLoaded() {
		
		}

	
	}
