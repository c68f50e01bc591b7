/*
 * Place categories, assigned by exact constant name from search parameters and mapped to row
 * icons.
 */
package app.chat;

public enum PlaceType {
    SCHOOL,
    MOSQUE,
    POLICE,
    PARK,
    RESTAURANT,
    HOSPITAL,
    AIRPORT,
    BANK,
    UNIVERSITY,
    STADIUM,
    STATION,
    MALL,
    WATER,
    FUEL,
    TOWN,
    COMMUNITY_CENTRE,
    MARKETPLACE,
    POST_OFFICE,
    TOWN_HALL,
    HOTEL,
}
