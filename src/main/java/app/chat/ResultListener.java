/*
 * Serializable callback that receives a result of any type as Object.
 */
package app.chat;

import java.io.Serializable;

public interface ResultListener extends Serializable {
	void onResult(Object result);
}
