package com.google.firebase.components;

/**
 * Stand-in for Firebase's component factory type.
 */
public interface ComponentFactory {

	Object create(ComponentContainer container);
}
