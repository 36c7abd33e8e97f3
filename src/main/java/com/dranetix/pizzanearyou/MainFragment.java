/*
 * Lets the user choose a radius in whole miles with a seek bar, shows the value as text, and
 * passes it to the host activity when the find button is pressed. onAttach binds the host as the
 * listener, and onCreateView reads the bar's starting progress and wires the listeners. The miles
 * field, updated on every progress change, is the value the button sends.
 */
package com.dranetix.pizzanearyou;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class MainFragment extends Fragment {
	
	private TextView milesTextView;
	private SeekBar milesSeekBar;
	private Button findButton;
	/**
	 * Seek bar progress taken as miles; set from the bar in onCreateView and on every change.
	 */
	private int miles = 0;
	private Resources res;
	
	// Container Activity must implement this interface
    public interface OnFindButtonClickedListener {
        public void onFindButtonClicked( int miles );
    }
    
    OnFindButtonClickedListener mCallback;
    
    
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        
        // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try {
        	// The cast fails when the host does not implement the listener, and the exception is
        	// rethrown with the activity's name.
        	mCallback = (OnFindButtonClickedListener) activity;
            } 
            
            catch (ClassCastException e) {
                throw new ClassCastException( activity.toString()
                        + " must implement OnHeadlineSelectedListener");
                }
        }
    
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, 
								Bundle savedInstanceState ){
		
		View rootView = inflater.inflate( R.layout.fragment_main, container, false );
		res = getResources();
		
		milesTextView = (TextView)rootView.findViewById( R.id.milesTextView );
		milesSeekBar = (SeekBar)rootView.findViewById( R.id.radiusSeekBar );
		findButton = (Button)rootView.findViewById( R.id.findButton );
		
		// Seeds the label from the bar's initial progress, because onProgressChanged only fires on
		// later changes.
		miles = milesSeekBar.getProgress();
		milesTextView.setText( Integer.toString( miles ) + " " +  res.getString( R.string.miles ) );
		
		setListeners();
		
		return rootView;
		
		}
	
	
	
	private void setListeners(){
		
		milesSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
			
			@Override
			public void onStartTrackingTouch( SeekBar seekBar ) {
				
				}
			
			@Override
			public void onStopTrackingTouch( SeekBar seekBar ) {
				
				}

			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				
				miles = milesSeekBar.getProgress();
				milesTextView.setText( Integer.toString( miles ) + " " +  res.getString( R.string.miles ) );
				
				}  // end onProgressChanged
			
			});      // end setOnSeekBarChangeListener
		
		
		
		findButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View view ) {
				
				// Sends the current value, which can be 0; MainActivity converts it to meters.
				mCallback.onFindButtonClicked( miles );
				}
		
			}
		);
		
		
		
		}

	}
