/*
 * Holds one place from the nearby search and flattens it to and from a Parcel. The detail fields
 * stay null until their setters run. writeToParcel and the private Parcel constructor must write
 * and read the same fields in the same order. CREATOR is how Android rebuilds a Place from a
 * parcel.
 */
package com.dranetix.pizzanearyou;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pizza place from the nearby search. The details screen fills in the phone, reviews, hours
 * and site, and sets the retrieved flag. Every field travels in the parcel, reviews as JSON text.
 */
public class Place implements Parcelable {
	
	private String placeID, name, address, phoneNumber, openNow, siteUrl;
	/**
	 * Boxed, but writeToParcel unboxes it through writeDouble, so it must be non-null before a
	 * Place is parcelled; the list task passes 0 when a result has no rating.
	 */
	private Double rating;
	private Location location;
	/**
	 * From the user, in miles.
	 */
	private double distance;
	/**
	 * Null means no reviews are stored.
	 */
	private ArrayList<JSONObject> reviews;
	private boolean retrievedDetails;
	
	public Place( String placeID, String name, String address, Double rating, Location location, double distance ){
		this.placeID = placeID;
		this.name = name;
		this.address = address;
		this.rating = rating;
		this.location = location;
		this.distance = distance;
		}
	
	public String getPlaceID() { return placeID; }
	public String getName() { return name; }
	public String getAddress() { return address; }
	public Double getRating() { return rating; }
	public Location getLocation() { return location; }
	public double getDistance() { return distance; }
	
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber( String phoneNumber ) { this.phoneNumber = phoneNumber; }
	public ArrayList<JSONObject> getReviews() { return reviews; }
	public void setReviews( ArrayList<JSONObject> reviews ) { this.reviews = reviews; }
	public void setOpenNow( String openNow ) { this.openNow = openNow; }
	public String getSiteUrl() { return siteUrl; }
	public void setSiteUrl( String siteUrl ) { this.siteUrl = siteUrl; }
	public boolean getRetrievedDetails() { return retrievedDetails; }
	public void setRetrievedDetails( boolean retrievedDetails ) { this.retrievedDetails = retrievedDetails; }
	
	
	@Override
	public int describeContents() {
		return 0;
		}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		
		// Parcel keeps no field names, so this order must match the reads in Place(Parcel) one for
		// one; swapping two strings would load each into the other's field with no error.
		out.writeString( placeID );
		out.writeString( name );
		out.writeString( address );
		out.writeString( phoneNumber );
		out.writeString( openNow );
		out.writeString( siteUrl );
		out.writeDouble( rating );
		out.writeParcelable( location, flags );
		out.writeDouble( distance );
		// Null stays null, so the reader can tell "no reviews stored" from an empty list, which
		// goes out as [] and comes back as an empty list.
		out.writeString( reviews == null ? null : new JSONArray( reviews ).toString() );
		out.writeInt( retrievedDetails ? 1 : 0 );
		}
	
	private Place( Parcel in ) {
		
		// Java evaluates these arguments left to right, so they take placeID, name and address in
		// the order they were written; the null, null and 0 are replaced by the reads below.
		this( in.readString(), in.readString(), in.readString(), null, null, 0 );
		phoneNumber = in.readString();
		openNow = in.readString();
		siteUrl = in.readString();
		rating = in.readDouble();
		location = in.readParcelable( Location.class.getClassLoader() );
		distance = in.readDouble();
		
		String reviewsJSON = in.readString();
		if ( reviewsJSON != null ) {
			reviews = new ArrayList<JSONObject>();
			// If the text fails to parse, the error is printed and reviews keeps the objects added
			// before it, so reviews is non-null but may be partial or empty.
			try {
				JSONArray reviewsJSONArray = new JSONArray( reviewsJSON );
				for ( int i = 0; i < reviewsJSONArray.length(); i++ )
					reviews.add( reviewsJSONArray.getJSONObject( i ) );
				}
			catch ( JSONException e ) {
				e.printStackTrace();
				}
			}
		
		retrievedDetails = in.readInt() == 1;
		}
	
	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		
		@Override
		public Place createFromParcel( Parcel in ) {
			return new Place( in );
			}

		@Override
		public Place[] newArray( int size ) {
			return new Place[size];
			}
		};
	
	}
