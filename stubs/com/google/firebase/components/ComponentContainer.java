package com.google.firebase.components;

/**
 * Stand-in for Firebase's component container; no member of it is used here.
 */
public interface ComponentContainer {
}
