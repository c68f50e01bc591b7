/*
 * Holds an immutable option descriptor made of an id, a value class and an optional token,
 * extending OptionSet.Option. The constructor throws NullPointerException for a null id or value
 * class, while the token may be null. equals accepts any OptionSet.Option and compares the three
 * values through its getters. hashCode mixes the same three values, so equal SelectOptions produce
 * equal hashes.
 */
package app.chat;

import java.util.Objects;

final class SelectOption<T> extends OptionSet.Option<T> {
    private final String optionId;
    private final Class<T> valueClass;
    private final Object token;

    SelectOption(String optionId, Class<T> valueClass, Object token) {
        this.optionId = Objects.requireNonNull(optionId, "Null id");
        this.valueClass = Objects.requireNonNull(valueClass, "Null valueClass");
        this.token = token;
    }

    @Override
    public String getId() {
        return optionId;
    }

    @Override
    public Class<T> getValueClass() {
        return valueClass;
    }

    @Override
    public Object getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Option{"
                + "id=" + optionId + ", "
                + "valueClass=" + valueClass + ", "
                + "token=" + token
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any Option implementation can compare equal, not only another SelectOption, because the
        // comparison goes through the getters.
        if (o instanceof OptionSet.Option) {
            OptionSet.Option<?> that = (OptionSet.Option<?>) o;
            return (this.optionId.equals(that.getId()))
                    && (this.valueClass.equals(that.getValueClass()))
                    && ((this.token == null) ? (that.getToken() == null) : this.token.equals(that.getToken()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash folds each field in as h = (h * 1000003) ^ fieldHash, with int overflow
        // wrapping. A null token contributes 0, so hashCode stays consistent with equals, which
        // treats two null tokens as equal.
        int h = 1;
        h *= 1000003;
        h ^= optionId.hashCode();
        h *= 1000003;
        h ^= valueClass.hashCode();
        h *= 1000003;
        h ^= (token == null) ? 0 : token.hashCode();
        return h;
    }
}
