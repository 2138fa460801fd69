package com.google.firebase.components;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ValueComponentFactoryTest {

	@Test
	public void createReturnsTheFactorysValueWhateverTheContainer() {
		Object first = new Object();
		Object second = "second";
		ComponentFactory firstFactory = ValueComponentFactory.of(first);
		ComponentFactory secondFactory = ValueComponentFactory.of(second);
		ComponentContainer container = new ComponentContainer() {
		};
		assertSame(first, firstFactory.create(null));
		assertSame(first, firstFactory.create(container));
		assertSame(second, secondFactory.create(container));
		assertSame(second, secondFactory.create(null));
	}
}
