/*
 * Wraps a value as a serializable successful result that always reports success.
 */
package app.chat

import java.io.Serializable

class SuccessValue<T>(private val value: T) : ValueResult<T>, Serializable {
    override val isSuccess: Boolean
        get() = true
    override fun getValue(): T = value
    override fun toString(): String = "$value"
}
