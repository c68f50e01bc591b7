/*
 * Holds one integer string identifier in a nested holder class.
 */
package app.chat;

public final class MiscIds {
    public static final class MiscStrings {
        public static final int miscStringA = 2131886120;
    }
}
