/*
 * Checks the details screen reached by tapping a place in the list. It covers the fields and
 * reviews from the details request and the dial, directions and site intents of its menu. It also
 * covers the no-review and empty-review cases, a failed request, a restore from saved state with
 * no second request, and destruction while a request hangs. Each test launches MainActivity on the
 * local Places server, taps a row and builds PlaceDetailsActivity from the intent that the tap
 * recorded.
 */
package com.dranetix.pizzanearyou;

import static com.dranetix.pizzanearyou.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaceDetailsActivityTest {
	
	/**
	 * Taps the named place on the first screen, with the details requests going to
	 * detailsPlacesUrl, and opens the details screen that the tap starts, once its request ends.
	 */
	static ActivityController<PlaceDetailsActivity> open( String name, String detailsPlacesUrl ) throws Exception {
		
		// The loading layout is hidden when the request ends either way, as the failed-request
		// test shows, so this also returns after a failure.
		ActivityController<PlaceDetailsActivity> details = start( name, detailsPlacesUrl );
		waitFor( () -> details.get().findViewById( R.id.placeDetailsLoadingLayout ).getVisibility() == View.GONE );
		return details;
		}
	
	static ActivityController<PlaceDetailsActivity> start( String name, String detailsPlacesUrl ) throws Exception {
		
		MainActivity main = launch( stubAddress(), LAT, LNG );
		// Set after the list has loaded, so only requests made from here on, such as the details
		// request, go to detailsPlacesUrl.
		System.setProperty( "places.api.url", detailsPlacesUrl );
		ListAdapter places = main.placeListFragment.getListAdapter();
		// Every row is checked; if no name matches, nothing is clicked and no intent is recorded.
		for ( int i = 0; i < places.getCount(); i++ )
			if ( ((Place) places.getItem( i )).getName().equals( name ))
				shadowOf( main.placeListFragment.getListView() ).performItemClick( i );
		
		// Robolectric records the intent that the click started instead of starting it; setup then
		// creates, starts and resumes the details activity with that intent.
		return Robolectric.buildActivity( PlaceDetailsActivity.class, shadowOf( main ).getNextStartedActivity() ).setup();
		}
	
	static Intent menuAction( PlaceDetailsActivity activity, int id ) {
		// Returns the intent the menu item started, or null when it started none.
		shadowOf( activity ).clickMenuItem( id );
		return shadowOf( activity ).getNextStartedActivity();
		}
	
	static String review( PlaceDetailsActivity activity, int position, int id ) {
		ListView reviews = (ListView) activity.findViewById( R.id.placeReviewsListView );
		return text( reviews.getAdapter().getView( position, null, reviews ), id );
		}
	
	@Test
	public void detailsShowThePlaceItsPhoneAndReviews() throws Exception {
		
		PlaceDetailsActivity activity = open( "Two Mile Pizza", stubAddress() ).get();
		View screen = activity.findViewById( android.R.id.content );
		
		assertEquals( "Two Mile Pizza", text( screen, R.id.placeNameTextView ));
		assertEquals( "200 North Ave", text( screen, R.id.placeAddressTextView ));
		assertEquals( "2.0", text( screen, R.id.placeDistanceTextView ));
		assertEquals( "(212) 555-0102", text( screen, R.id.placePhoneNumberTextView ));
		assertEquals( 4.5f, ((RatingBar) activity.findViewById( R.id.placeRatingBar )).getRating(), 0.01 );
		
		ListView reviews = (ListView) activity.findViewById( R.id.placeReviewsListView );
		assertEquals( 2, reviews.getAdapter().getCount() );
		View row = reviews.getAdapter().getView( 1, null, reviews );
		assertEquals( 3f, ((RatingBar) row.findViewById( R.id.reviewRatingBar )).getRating(), 0.01 );
		assertEquals( "Long wait.", text( row, R.id.placeReviewTextView ));
		assertEquals( "- Bo Diaz", text( row, R.id.reviewAuthorTextView ));
		assertEquals( View.GONE, activity.findViewById( R.id.noReviewsLayout ).getVisibility() );
		}
	
	@Test
	public void callDialsThePlacesNumber() throws Exception {
		
		Intent call = menuAction( open( "Two Mile Pizza", stubAddress() ).get(), R.id.action_call );
		
		assertEquals( Intent.ACTION_DIAL, call.getAction() );
		assertEquals( "tel:(212) 555-0102", call.getData().toString() );
		}
	
	@Test
	public void directionsGoFromTheUserToThePlace() throws Exception {
		
		Intent directions = menuAction( open( "Two Mile Pizza", stubAddress() ).get(), R.id.action_find );
		
		assertEquals( Intent.ACTION_VIEW, directions.getAction() );
		// saddr is the user's fix (LAT, LNG) and daddr is the place's location from the nearby
		// search.
		assertEquals( "http://maps.google.com/maps?saddr=40.75,-73.99&daddr=40.77895,-73.99", directions.getData().toString() );
		}
	
	@Test
	public void menuOpensTheSiteOrElseThePlacesPage() throws Exception {
		
		assertEquals( "http://twomilepizza.example/",
				menuAction( open( "Two Mile Pizza", stubAddress() ).get(), R.id.action_menu ).getData().toString() );
		assertEquals( "http://places.example/?cid=4",
				menuAction( open( "Four Mile Pizza Kitchen", stubAddress() ).get(), R.id.action_menu ).getData().toString() );
		assertEquals( "http://threemilepizza.example/",
				menuAction( open( "Three Mile Pizza", stubAddress() ).get(), R.id.action_menu ).getData().toString() );
		}
	
	@Test
	public void reviewsBranches() throws Exception {
		
		PlaceDetailsActivity noReviews = open( "Three Mile Pizza", stubAddress() ).get();
		assertEquals( View.VISIBLE, noReviews.findViewById( R.id.noReviewsLayout ).getVisibility() );
		
		PlaceDetailsActivity emptyText = open( "Four Mile Pizza Kitchen", stubAddress() ).get();
		// A review with empty text shows the no_review_text string, while its author line still
		// shows.
		assertEquals( emptyText.getString( R.string.no_review_text ), review( emptyText, 0, R.id.placeReviewTextView ));
		assertEquals( "- Cy Moss", review( emptyText, 0, R.id.reviewAuthorTextView ));
		}
	
	@Test
	public void failedRequestHidesTheLoadingLayoutAndLeavesThePlaceUnfetched() throws Exception {
		
		PlaceDetailsActivity activity = open( "Two Mile Pizza", "http://127.0.0.1:1/" ).get();
		
		assertEquals( View.GONE, activity.findViewById( R.id.placeDetailsLoadingLayout ).getVisibility() );
		// A failed request leaves the Place unfetched, its phone line empty and the menu action
		// starting nothing.
		assertFalse( activity.place.getRetrievedDetails() );
		assertEquals( "", text( activity.findViewById( android.R.id.content ), R.id.placePhoneNumberTextView ));
		assertNull( menuAction( activity, R.id.action_menu ));
		}
	
	@Test
	public void recreatedDetailsShowTheCachedDetailsWithNoSecondRequest() throws Exception {
		
		ActivityController<PlaceDetailsActivity> first = open( "Two Mile Pizza", stubAddress() );
		Bundle saved = new Bundle();
		first.saveInstanceState( saved );
		// Sending the Bundle through a real Parcel forces Place through writeToParcel and
		// Place(Parcel); a Bundle kept in memory could hand back the same object.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle( saved );
		parcel.setDataPosition( 0 );
		Bundle restored = parcel.readBundle( getClass().getClassLoader() );
		
		// Any new request now fails, so the phone, reviews and intents checked below can only come
		// from the restored Place.
		System.setProperty( "places.api.url", "http://127.0.0.1:1/" );
		PlaceDetailsActivity again = Robolectric.buildActivity( PlaceDetailsActivity.class, first.getIntent() ).setup( restored ).get();
		
		PlaceDetailsFragment fragment = (PlaceDetailsFragment) again.getSupportFragmentManager().findFragmentById( R.id.place_details_container );
		assertTrue( fragment.place.getRetrievedDetails() );
		assertEquals( "(212) 555-0102", text( again.findViewById( android.R.id.content ), R.id.placePhoneNumberTextView ));
		assertEquals( "Long wait.", review( again, 1, R.id.placeReviewTextView ));
		assertEquals( "tel:(212) 555-0102", menuAction( again, R.id.action_call ).getData().toString() );
		assertEquals( "http://maps.google.com/maps?saddr=40.75,-73.99&daddr=40.77895,-73.99",
				menuAction( again, R.id.action_find ).getData().toString() );
		}
	
	@Test
	public void leavingBeforeTheDetailsArriveIsNoCrash() throws Exception {
		
		// With a backlog of 1 and no accept, the connection is queued but nothing ever answers, so
		// the details request stays pending until the socket closes.
		ServerSocket silent = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
		ActivityController<PlaceDetailsActivity> details = start( "Two Mile Pizza", "http://127.0.0.1:" + silent.getLocalPort() + "/" );
		PlaceDetailsFragment fragment = (PlaceDetailsFragment) details.get().getSupportFragmentManager().findFragmentById( R.id.place_details_container );
		// The activity is destroyed first and the socket closed after, so the request ends only
		// once the fragment is gone.
		details.pause().stop().destroy();
		silent.close();
		
		// Passes only if the late result, arriving after destruction, is handled without a crash
		// and still hides the loading layout.
		waitFor( () -> fragment.placeDetailsLoadingLayout.getVisibility() == View.GONE );
		}
	
	}
