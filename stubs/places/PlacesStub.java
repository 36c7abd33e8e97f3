/*
 * Unlike Google's Places web service, which rejects a request without a valid key, this server
 * ignores the key parameter. It also returns every match in one answer, with no 20-result limit or
 * next_page_token.
 */
package places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google's Places web service, which can't be reached here: a small HTTP server on
 * 127.0.0.1 that answers the nearby search and the place details from the places in
 * stubs/places.json (each in the details' shape), computing every answer from the query.
 */
public class PlacesStub {
	
	static final double EARTH_RADIUS_IN_METERS = 6371008.8;
	
	/**
	 * Serves at http://127.0.0.1:PORT/ (port 0 takes any free one) until the server is stopped.
	 */
	public static HttpServer start( int port ) throws IOException, JSONException {
		
		JSONArray places = new JSONArray( new String( Files.readAllBytes( Paths.get( "stubs/places.json" )), StandardCharsets.UTF_8 ));
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/nearbysearch/json", exchange -> answer( exchange, () -> nearbySearch( places, query( exchange ))));
		server.createContext( "/details/json", exchange -> answer( exchange, () -> details( places, query( exchange ))));
		server.start();
		return server;
		}
	
	/**
	 * The places within "radius" meters of "location" whose name or types hold "keyword".
	 */
	static JSONObject nearbySearch( JSONArray places, Map<String, String> query ) throws JSONException {
		
		String[] latLng = query.get( "location" ).split( "," );
		double radius = Double.parseDouble( query.get( "radius" ));
		String keyword = query.get( "keyword" ).toLowerCase();
		
		JSONArray results = new JSONArray();
		for ( int i = 0; i < places.length(); i++ ) {
			JSONObject place = places.getJSONObject( i );
			JSONObject at = place.getJSONObject( "geometry" ).getJSONObject( "location" );
			// Matches the keyword against the name and types only, where the real nearby search
			// also looks at other indexed content such as the address and reviews.
			String words = ( place.getString( "name" ) + " " + place.optJSONArray( "types" )).toLowerCase();
			if ( words.contains( keyword ) && distance( Double.parseDouble( latLng[0] ), Double.parseDouble( latLng[1] ),
					at.getDouble( "lat" ), at.getDouble( "lng" )) <= radius )
				results.put( new JSONObject( place, new String[] { "place_id", "name", "vicinity", "rating", "types", "geometry" } ));
			}
		return new JSONObject().put( "status", results.length() > 0 ? "OK" : "ZERO_RESULTS" ).put( "results", results );
		}
	
	/**
	 * The place whose id is "placeid", or NOT_FOUND.
	 */
	static JSONObject details( JSONArray places, Map<String, String> query ) throws JSONException {
		
		for ( int i = 0; i < places.length(); i++ )
			if ( places.getJSONObject( i ).getString( "place_id" ).equals( query.get( "placeid" )))
				return new JSONObject().put( "status", "OK" ).put( "result", places.getJSONObject( i ));
		return new JSONObject().put( "status", "NOT_FOUND" );
		}
	
	/**
	 * Great-circle distance in meters (haversine).
	 */
	static double distance( double lat1, double lng1, double lat2, double lng2 ) {
		
		double dLat = Math.toRadians( lat2 - lat1 ), dLng = Math.toRadians( lng2 - lng1 );
		double a = Math.pow( Math.sin( dLat / 2 ), 2 )
				+ Math.cos( Math.toRadians( lat1 )) * Math.cos( Math.toRadians( lat2 )) * Math.pow( Math.sin( dLng / 2 ), 2 );
		return 2 * EARTH_RADIUS_IN_METERS * Math.asin( Math.sqrt( a ));
		}
	
	static Map<String, String> query( HttpExchange exchange ) throws IOException {
		
		Map<String, String> query = new HashMap<String, String>();
		for ( String pair : exchange.getRequestURI().getRawQuery().split( "&" )) {
			String[] keyValue = pair.split( "=", 2 );
			query.put( URLDecoder.decode( keyValue[0], "UTF-8" ), URLDecoder.decode( keyValue[1], "UTF-8" ));
			}
		return query;
		}
	
	interface Answer {
		JSONObject get() throws Exception;
		}
	
	/**
	 * Sends the answer as JSON; when it can't be computed, the connection closes unanswered.
	 */
	static void answer( HttpExchange exchange, Answer answer ) throws IOException {
		
		byte[] body;
		try {
			body = answer.get().toString().getBytes( StandardCharsets.UTF_8 );
			}
		catch ( Exception e ) {
			throw new IOException( e );
			}
		exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
		exchange.sendResponseHeaders( 200, body.length );
		try ( OutputStream out = exchange.getResponseBody() ) {
			out.write( body );
			}
		}
	
	}
