/*
 * Declares an empty marker interface whose type parameter R is contravariant.
 */
package app.chat

interface ReturnTypeMarker<in R>
