package com.google.firebase.components;

final class ValueComponentFactory implements ComponentFactory {

    private final Object value;

    private ValueComponentFactory(Object value) {
        this.value = value;
    }

    public static ComponentFactory of(Object value) {
        return new ValueComponentFactory(value);
    }

    /**
     * Ignores the container; every call returns the same stored value.
     */
    @Override
    public final Object create(ComponentContainer container) {
        return this.value;
    }
}
