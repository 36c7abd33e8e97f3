/*
 * Runs MainActivity on Robolectric against the local Places server. It checks the first list
 * within five miles, reloads after the spinner or the seek bar picks another radius, a search
 * started by the first location fix, and the failed load when no server answers. Start's helpers
 * do the launching and the waiting.
 */
package com.dranetix.pizzanearyou;

import static com.dranetix.pizzanearyou.Start.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	
	static List<String> names( MainActivity activity ) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = activity.placeListFragment.getListAdapter();
		for ( int i = 0; i < adapter.getCount(); i++ )
			names.add( ((Place) adapter.getItem( i )).getName() );
		return names;
		}
	
	static void waitForReload( MainActivity activity ) {
		// onPostExecute runs on the main looper, which only moves inside waitFor, so the adapter
		// read here is still the old one; a different adapter object then means the reload has
		// finished.
		ListAdapter before = activity.placeListFragment.getListAdapter();
		waitFor( () -> activity.placeListFragment.getListAdapter() != before );
		}
	
	@Test
	public void startListsThePizzaPlacesWithinFiveMiles() throws Exception {
		
		MainActivity activity = launch( stubAddress(), LAT, LNG );
		
		assertEquals( Arrays.asList( "Two Mile Pizza", "Three Mile Pizza", "Four Mile Pizza Kitchen" ), names( activity ));
		View row = activity.placeListFragment.getListAdapter().getView( 0, null, activity.placeListFragment.getListView() );
		assertEquals( "200 North Ave\n2.0 miles", text( row, android.R.id.text2 ));
		assertTrue( activity.spinnerMenuItem.isVisible() );
		assertEquals( "5 miles", activity.searchDistanceSpinner.getSelectedItem() );
		}
	
	@Test
	public void spinnerReloadsWithItsDistance() throws Exception {
		
		MainActivity activity = launch( stubAddress(), LAT, LNG );
		// Index 2 is the 15-mile entry, as the prevSearchDistance check below confirms.
		activity.searchDistanceSpinner.setSelection( 2 );
		waitForReload( activity );
		
		assertEquals( Arrays.asList( "Two Mile Pizza", "Three Mile Pizza", "Four Mile Pizza Kitchen", "Eight Mile Slices",
				"Twelve Mile Pizza Pies" ), names( activity ));
		assertEquals( 15, activity.prevSearchDistance );
		}
	
	@Test
	public void findReloadsWithTheMilesOfTheSeekBar() throws Exception {
		
		MainActivity activity = launch( stubAddress(), LAT, LNG );
		( (SeekBar) activity.findViewById( R.id.radiusSeekBar )).setProgress( 10 );
		activity.findViewById( R.id.findButton ).performClick();
		waitForReload( activity );
		
		assertEquals( Arrays.asList( "Two Mile Pizza", "Three Mile Pizza", "Four Mile Pizza Kitchen", "Eight Mile Slices" ), names( activity ));
		assertEquals( "10 miles", activity.searchDistanceSpinner.getSelectedItem() );
		}
	
	@Test
	public void withNoKnownFixTheFirstFixStartsTheSearch() throws Exception {
		
		// No last known location is set here, so the fragment waits for location updates and
		// initializing stays true until the fix simulated below.
		System.setProperty( "places.api.url", stubAddress() );
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		assertTrue( activity.initializing );
		locationManager().simulateLocation( fix( LAT, LNG ));
		waitFor( () -> !activity.initializing );
		
		assertEquals( 3, names( activity ).size() );
		}
	
	@Test
	public void noServiceAnswerGivesAnEmptyListAndAFailedLoad() {
		
		// The test expects nothing to answer on loopback port 1, so the task gets an exception and
		// returns null.
		MainActivity activity = launch( "http://127.0.0.1:1/", LAT, LNG );
		
		assertEquals( 0, activity.placeListFragment.getListAdapter().getCount() );
		assertFalse( activity.spinnerMenuItem.isVisible() );
		}
	
	}
