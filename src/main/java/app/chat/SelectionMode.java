/*
 * Two selection modes: one item at a time, or several.
 */
package app.chat;

import java.io.Serializable;

public enum SelectionMode implements Serializable {
    SINGLE,
    MULTIPLE
}
