package com.valsaria.common.sparkplug.model;

import java.util.Objects;

/**
 * A metric alias; equal when the wrapped values are equal, so it can key a map.
 */
public class Alias<A> {

    private final A alias;

    public Alias(A alias) {
        this.alias = alias;
    }

    public A get() {
        return alias;
    }

    /**
     * Null-safe, so a null alias hashes to 0 and two Alias objects wrapping null are equal.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(alias);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain Alias wrapping
        // the same value.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(alias, ((Alias<?>) obj).alias);
    }

    @Override
    public String toString() {
        return String.valueOf(alias);
    }
}
