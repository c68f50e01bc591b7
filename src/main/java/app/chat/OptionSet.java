package app.chat;

/**
 * A set of typed options, each named by an id and its value class.
 */
public interface OptionSet {

    abstract class Option<T> {
        public abstract String getId();

        public abstract Class<T> getValueClass();

        public abstract Object getToken();
    }
}
