/*
 * Unchecked exception holding a message, a wrapped cause, or neither; callers need not declare it.
 */
package app.chat;

public class ChatException extends RuntimeException {

	public ChatException() {}

	public ChatException(String message) {
		super(message);
	}

	public ChatException(Throwable rootCause) {
		super(rootCause);
	}
}
