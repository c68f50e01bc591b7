/*
 * Declares an empty subclass of PlaceholderBase that adds no members.
 */
package app.chat

class PlaceholderError : PlaceholderBase() {

}
