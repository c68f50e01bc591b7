/*
 * Declares no methods; MyPresenceHandler only stores, compares and removes implementations.
 */
package app.chat;

public interface MyPresenceListener {

}
