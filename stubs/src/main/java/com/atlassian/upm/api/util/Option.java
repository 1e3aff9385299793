// Stand-in for the Confluence host API: an optional value.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    public boolean isDefined() {
        return this != NONE;
    }

    public T get() {
        if (!isDefined()) {
            throw new NoSuchElementException();
        }
        return value;
    }

    @Override
    public String toString() {
        return isDefined() ? "some(" + value + ")" : "none()";
    }
}
