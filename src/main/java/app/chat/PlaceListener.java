/*
 * Receives each Place parsed from a geocoding service response.
 */
package app.chat;

public interface PlaceListener {
     void onPlaceFound(Place place);
}
