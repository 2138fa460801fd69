package com.google.firebase.components;

/**
 * Stand-in for Firebase's Component, for the one member that ValueComponentFactory calls.
 */
public class Component {

	/**
	 * The factory's value, as it is handed in.
	 */
	public static Object access$9500(Object value) {
		return value;
	}
}
