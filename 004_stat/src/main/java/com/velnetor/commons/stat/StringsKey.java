/*
 * Immutable-style composite key built from an ordered array of strings, usable as a hash map key.
 * Equality and hash compare element by element, and the text form joins the elements with commas
 * and is computed once. Prepend and append build new keys and leave the receiver unchanged.
 */
package com.velnetor.commons.stat;

import java.util.Arrays;

public class StringsKey {
    public static final StringsKey EMPTY = new StringsKey(new String[0]);

    /**
     * Stored as given, without copying, so the caller's array and this key share elements.
     */
    final String[] keys;
    /**
     * Lazily filled by toString; transient, so it is left out of serialization.
     */
    private transient String toStringCache = null;

    public StringsKey(final String[] keys) {
        this.keys = keys;
    }

    public static StringsKey of(final String... keys) {
        return new StringsKey(keys);
    }

    /**
     * Returns the internal array itself; changing its elements changes hashCode and equals but not
     * a string already cached.
     */
    public String[] getKeys() {
        return this.keys;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.keys);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            final StringsKey stringsKey = (StringsKey) o;
            return Arrays.equals(this.keys, stringsKey.keys);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        if (this.toStringCache == null) {
            final StringBuilder sb = new StringBuilder();
            for (final String key : this.keys) {
                sb.append(key).append(',');
            }
            // Drops the trailing comma: {"a","b"} builds "a,b," and becomes "a,b"; an empty key
            // yields "".
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            this.toStringCache = sb.toString();
        }
        return this.toStringCache;
    }

    /**
     * Given keys go first: {"c"}.prepend("a","b") gives {"a","b","c"}.
     */
    public StringsKey prepend(final String... keys) {
        final String[] s = new String[keys.length + this.keys.length];
        System.arraycopy(keys, 0, s, 0, keys.length);
        System.arraycopy(this.keys, 0, s, keys.length, this.keys.length);
        return of(s);
    }

    public StringsKey append(final String... keys) {
        final String[] s = new String[this.keys.length + keys.length];
        System.arraycopy(this.keys, 0, s, 0, this.keys.length);
        System.arraycopy(keys, 0, s, this.keys.length, keys.length);
        return of(s);
    }
}
