/*
 * Describes a result exposing a success flag and its carried value.
 */
package app.chat

interface ValueResult<T> {
    val isSuccess: Boolean
    fun getValue(): T
}
