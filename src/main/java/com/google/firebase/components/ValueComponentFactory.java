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
     * Ignores the container; every call hands the same stored value to Component.access$9500.
     */
    @Override
    public final Object create(ComponentContainer container) {
        return Component.access$9500(this.value);
    }
}
