/*
 * Checks that AlternativeItemGroup behaves like a radio group. The first item starts selected,
 * selecting another item clears the rest, and reselecting the selected item returns to the first
 * item while toggling is on. With toggling off, reselecting an item keeps it selected.
 */
package com.selrato.common.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlternativeItemGroupTest {
	/**
	 * The item keeps its selection state in a plain field that the test reads directly.
	 */
	static class Item implements AlternativeItemGroup.AlternativeItem {
		boolean selected;

		@Override
		public boolean isSelected() {
			return selected;
		}

		@Override
		public void setSelected(final boolean isChecked) {
			selected = isChecked;
		}
	}

	@Test
	public void oneItemIsSelectedAndReselectingFallsBackToTheDefault() {
		final Item a = new Item(), b = new Item(), c = new Item();
		final AlternativeItemGroup group = new AlternativeItemGroup(a, b, c);
		// The constructor selects the first item it is given.
		assertTrue(a.selected);

		group.select(b);
		assertSame(b, group.getSelected());
		assertFalse(a.selected);
		assertTrue(b.selected);

		group.select(b);
		assertSame(a, group.getSelected());
		assertTrue(a.selected);
		assertFalse(b.selected);

		group.setToggle(false);
		group.select(c);
		group.select(c);
		assertSame(c, group.getSelected());
	}
}
