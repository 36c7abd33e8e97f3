/*
 * Shows a place's name, address, distance and rating right away, then fills in the phone number
 * and reviews. They come from the place itself if its details were already fetched, or otherwise
 * from a background request to the Places details service. GetPlaceDetailsTask downloads the JSON
 * off the main thread. Its onPostExecute then writes the phone number, reviews, open status and
 * site URL onto the place and sets the retrieved flag, so a later view of the same place object
 * skips the request. The activity captured in onAttach is the context for the review adapter, and
 * the orientation stays locked while the task runs.
 */
package com.dranetix.pizzanearyou;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailsFragment extends Fragment {
	
	/**
	 * Set in onAttach; used as the context for the review adapter.
	 */
	Context activityContext;
	TextView placeNameTextView, placeAddressTextView, placeDistanceTextView, placePhoneNumberTextView;
	RatingBar placeRatingBar;
	Place place;
	ListView placeReviewsListView;
	LinearLayout placeDetailsLoadingLayout, noReviewsLayout;
	
	/**
	 * Reviews being shown; cleared in onCreateView and reassigned from the place in
	 * setReviewsListView.
	 */
	ArrayList<JSONObject> reviews;
	
	public interface PlaceDetailsFragmentCallbacks {

		public void onDetailsLoaded();
		
		}
	
	PlaceDetailsFragmentCallbacks callbacks;
	
	
	@Override
    public void onStart() {
        super.onStart();  // Always call the superclass method first
        
    }
	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
    	
        View rootView = inflater.inflate( R.layout.fragment_place_details, container, false );
        
        // get the place passed into the activity via extras
    	place = getArguments().getParcelable( MainActivity.PLACE_EXTRA );
    	reviews = null;
    
    	
    	placeNameTextView = (TextView) rootView.findViewById( R.id.placeNameTextView );
    	placeAddressTextView = (TextView) rootView.findViewById( R.id.placeAddressTextView );
    	placeDistanceTextView = (TextView) rootView.findViewById( R.id.placeDistanceTextView );
    	placePhoneNumberTextView = (TextView) rootView.findViewById( R.id.placePhoneNumberTextView );
    	placeRatingBar = (RatingBar) rootView.findViewById( R.id.placeRatingBar );
    	placeReviewsListView = (ListView) rootView.findViewById( R.id.placeReviewsListView );
    	placeDetailsLoadingLayout = (LinearLayout) rootView.findViewById( R.id.placeDetailsLoadingLayout );
    	noReviewsLayout = (LinearLayout) rootView.findViewById( R.id.noReviewsLayout );

    	placeNameTextView.setText( place.getName() );
    	placeAddressTextView.setText( place.getAddress() );
    	
    	DecimalFormat dFormat = new DecimalFormat("0.0");
    	// One decimal place, for example 1.26 becomes "1.3".
    	placeDistanceTextView.setText( dFormat.format( place.getDistance() ) );
    	placeRatingBar.setRating( place.getRating().floatValue() );

        
        
        // The flag is set only after a non-null result, so a failed fetch leaves it false and the
        // request runs again the next time the view is created.
        if ( !place.getRetrievedDetails() ) {
        	placeDetailsLoadingLayout.setVisibility( View.VISIBLE );
        	new GetPlaceDetailsTask().execute();  // will set details and reviews before loading them into views
        	}
        else {
        	setDetailViews();
    		setReviewsListView(); 
    		}
    		
    	return rootView;
    		
    	}
    	
    		@Override
            public void onAttach( Activity activity ) {
                super.onAttach( activity );
                try {
                	activityContext = activity;  // helpful when working with asyncTasks
                    callbacks = (PlaceDetailsFragmentCallbacks) activity;
                    } 
                    
                    catch (ClassCastException e) {
                        throw new ClassCastException(activity.toString()
                                + " must implement PlaceDetailsFragmentCallback");
                        }
                }
            
    		
			/**
			 * Copies each array entry into a new list and stores that list on the place. An entry
			 * that is not an object is logged and skipped, a null array leaves the place's reviews
			 * as they were, and an empty array stores an empty list.
			 */
			private void setPlaceReviews( JSONArray reviewsJSONArray ) {
			
			ArrayList<JSONObject> placeReviews = new ArrayList<JSONObject>();
			
			if ( reviewsJSONArray != null ) {
				for (int i=0; i < reviewsJSONArray.length(); i++ )
				try {
					placeReviews.add( reviewsJSONArray.getJSONObject(i) );
					} 
				catch (JSONException e) {
					e.printStackTrace();
					}
				
				place.setReviews( placeReviews );
				}
			
			
		}
    		
    		
    		
    		
    /**
     * Builds one review row from a review JSON object with the given layout.
     */
    public class PlaceReviewsAdapter extends ArrayAdapter<JSONObject> {

    	private final Context context;
    	private final List<JSONObject> reviews;
    	private final int layout;
    
    	
    	public PlaceReviewsAdapter( Context context, int layout, List<JSONObject> reviews ){
    		super( context, layout, reviews );
    		this.context = context;
    		this.reviews = reviews;
    		this.layout = layout;
    		
    		}
    	
    	@Override
    	public boolean hasStableIds() {
    	    return false;
    	    }

    	@Override
    	public View getView( int position, View convertView, ViewGroup parent ) {
    		
    		// A recycled row is reused; its three views are cleared first, so a review that lacks a
    		// key shows nothing of the row's previous review.
    		if (convertView == null ) {
    			LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    			convertView = inflater.inflate( layout, parent, false );
    		
    			}
    	
    		
    		JSONObject review = reviews.get( position );
    		
    		RatingBar reviewRatingBar = (RatingBar) convertView.findViewById( R.id.reviewRatingBar );
    		TextView placeReviewTextView = (TextView) convertView.findViewById( R.id.placeReviewTextView );
    		TextView reviewAuthorTextView = (TextView) convertView.findViewById( R.id.reviewAuthorTextView );
    		String text;
    		reviewRatingBar.setRating( 0 );
    		placeReviewTextView.setText( "" );
    		reviewAuthorTextView.setText( "" );
    		
    		try {
				// Each getter throws on a missing key, which ends the block, so the fields after
				// the missing one keep their cleared values.
				reviewRatingBar.setRating( review.getInt( "rating" ) );
				
				text = review.getString( "text" );
				// An empty review text shows the no_review_text string in its place.
				if ( text.length() > 0 )
					placeReviewTextView.setText( text );
				else
	    			placeReviewTextView.setText( R.string.no_review_text );
					
	    		reviewAuthorTextView.setText( "- " + review.getString( "author_name" ) );
	    		
				} 
    		
    		catch ( JSONException e ) {
    			e.printStackTrace();
    			}
    		
    		
    		return convertView;
    		
    	  }
    	
    	
    }		
    			
    /**
     * A null review list shows the no-reviews layout; otherwise the list is bound through
     * PlaceReviewsAdapter.
     */
    private void setReviewsListView() {
    	
    	reviews = place.getReviews();
    	
    	if ( reviews != null ) {
    	
    		PlaceReviewsAdapter adapter = new PlaceReviewsAdapter( activityContext, R.layout.review_layout,  reviews );
    		placeReviewsListView.setAdapter( adapter );
    		}
    	else
    		noReviewsLayout.setVisibility( View.VISIBLE );
    		
    	}
    
    
   /**
    * Runs after the task, so the phone number is whatever the task stored, or the place's value if
    * the fetch failed.
    */
   private void setDetailViews() {
	    
    	placePhoneNumberTextView.setText( place.getPhoneNumber() );
	   
	   }

	
   
   /**
    * Takes no parameters (execute is called with none) and returns the details "result" object, or
    * null on any failure.
    */
   private class GetPlaceDetailsTask extends AsyncTask<String, Void, JSONObject> {
   		        
   		
   		@Override
        protected JSONObject doInBackground( String... params ) {
		        
   			 URL detailsUrl;
   		     
   			 String placeID = place.getPlaceID();		    
		    	
		    	/* hit the Google Places detail service to get website and the reviews */
			    String placeDetailsURL = PlaceListFragment.placesApiUrl() + "details/json?placeid=" + placeID + "&key=YOUR_API_KEY";
			    
			    JSONObject jsonDetails = null;
			    
			    try {
			    	
			    	detailsUrl = new URL( placeDetailsURL );
			        URLConnection detailsConnection = detailsUrl.openConnection();
			    	
			        BufferedReader detailsIn = new BufferedReader( new InputStreamReader( detailsConnection.getInputStream() ));
			        
			        StringBuilder resp = new StringBuilder();
		            String inputLineDet;
		            
		            try {
			    	// Lines are joined without separators, which JSON parsing does not need.
			    	while ((inputLineDet = detailsIn.readLine()) != null) 		        	 
		             	
			    	  resp.append( inputLineDet );
			        
		            	}
		            finally {
		            // Closing in finally releases the stream even when a read throws.
		            detailsIn.close();
		            	}
			        String jsonDetailsString = resp.toString();
			        // Only the "result" object is kept; any failure to connect, read or parse is
			        // logged and gives null.
			        jsonDetails = ( new JSONObject( jsonDetailsString )).getJSONObject( "result" );
			        
			        } 
			    
			    catch ( Exception e ){
			    	e.printStackTrace();
			    	jsonDetails = null;
			    	}
			    

			    return jsonDetails;
			
			    }
			    
				@Override
				protected void onPreExecute() {
					
		        	// Runs on the main thread before doInBackground; the orientation is locked
		        	// until onPostExecute unlocks it.
		        	placeDetailsLoadingLayout.setVisibility( View.VISIBLE );
					getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LOCKED );
					
				}

			@Override
			protected void onPostExecute( JSONObject result ) {
				
				if ( result != null ) {
			    	
			    	try {  // get the reviews
			    	
			    		// A missing phone number stores an empty one, and missing reviews store
			    		// none; the hours, the site URL and the flag are stored either way.
			    		place.setPhoneNumber( result.optString( "formatted_phone_number" ));
				    	JSONArray reviewsJSONArray = result.optJSONArray( "reviews" );
				    	setPlaceReviews( reviewsJSONArray );
				    	
				    	
				    	try {
				    		// When open_now is true the place gets "Open" and when it is false it
				    		// gets "Closed"; a missing opening_hours object or key gives "Unknown
				    		// hours".
				    		boolean open = result.getJSONObject( "opening_hours" ).getBoolean( "open_now" );
				    		if ( open )
				    			place.setOpenNow( "Open" );
				    		else
				    			place.setOpenNow( "Closed" );
				    		}
				    	
				    	catch (Exception e) {
				    		place.setOpenNow( "Unknown hours" );
				    		e.printStackTrace();
				    		}
								    	
				    	String placeSiteUrl = "";
				    	try { 
				    		placeSiteUrl = result.getString( "website" );
				    		}
				    	catch (Exception e) {
				    		e.printStackTrace();
				    		}
    		    		
				    	// if the place doesn't have a website get the google places url instead
    		    		if ( placeSiteUrl.length() <= 1) {
	    		    		try {
	    		    			placeSiteUrl = result.getString( "url" );
	    			    		}
	    			    	catch (Exception e) {
	    			    		e.printStackTrace();
	    			    		}
    		    			}
    		    			
    		    		place.setSiteUrl( placeSiteUrl );
				    	    	
				    	// Set only when the parsing above reaches this point without throwing.
				    	place.setRetrievedDetails( true );  // flag 
				    	}
				    
				    catch ( Exception e ){
				    	e.printStackTrace();
				    	}
				    
				    } //end if (result)
			
				// Runs whatever the result, so the loading layout is always hidden and orientation
				// is unlocked, unless the user has already left the screen.
				setDetailViews();
		    	setReviewsListView();
		    	if ( getActivity() != null )
		    		getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );
		    	placeDetailsLoadingLayout.setVisibility( View.GONE );
			    
				
				}  // end onPostExecute
		
	}   // end GetPlaceDetailsTask  -- PRIVATE CLASS


   	
}
