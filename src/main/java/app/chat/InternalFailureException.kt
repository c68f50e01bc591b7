/*
 * Defines an unchecked exception that carries no message or cause.
 */
package app.chat

class InternalFailureException : RuntimeException()
