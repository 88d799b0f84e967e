/*
 * Keeps a group of items in which one at a time is marked selected, like a set of radio buttons.
 * The selection is held both in selectedItem and in each item's own flag, and select and clear
 * update both. With toggle on, choosing the selected item again falls back to the default item:
 * the item at defaultIndex when the list is long enough, otherwise the one given to setDefault.
 */
package com.selrato.common.data;

public class AlternativeItemGroup {
	 /**
	  * Static, so every group shares it; at 0 the first listed item is the default whenever the
	  * list is not empty.
	  */
	 static int defaultIndex = 0;
	public interface AlternativeItem {
		public boolean isSelected();

		public void setSelected(final boolean isChecked);
	}

	MyArrayList<AlternativeItem> items;
	AlternativeItem defaultItem;
	AlternativeItem selectedItem;
	boolean toggle = true;

	public AlternativeItemGroup() {
		items = new MyArrayList<AlternativeItem>();
	}

	public AlternativeItemGroup(final AlternativeItem... items) {
		this.items = new MyArrayList<AlternativeItem>(items);
		// Only this constructor selects an item at once; the others start with nothing selected.
		if ((defaultIndex >= 0) && (items.length > defaultIndex)) {
			selectedItem = items[defaultIndex];
			if (!selectedItem.isSelected()) {
				selectedItem.setSelected(true);
			}
		} else {
			selectedItem = null;
		}
	}

	public AlternativeItemGroup(final boolean toggle) {
		this();
		setToggle(toggle);
	}

	public void addItems(final AlternativeItem... items) {
		if (items != null) {
			this.items.addAll(items);
		}
	}

	public void setDefault(final AlternativeItem item) {
		defaultItem = item;
		if (selectedItem == null) {
			selectedItem = item;
		}
		// When nothing was selected, the given item becomes selected, so it must then be non-null.
		if (!selectedItem.isSelected()) {
			selectedItem.setSelected(true);
		}
	}

	public void setToggle(final boolean toggle) {
		this.toggle = toggle;
	}

	public AlternativeItem getSelected() {
		return selectedItem;
	}

	public AlternativeItem getDefaultItem() {
		return (defaultIndex >= 0) && (items.size() > defaultIndex) ? items.get(defaultIndex) : defaultItem;
	}

	public void select(final AlternativeItem item) {
		// Choosing the selected item again, or anything while nothing is selected, selects the
		// default when toggle is on; the chosen item itself is not selected in that case, and with
		// toggle off nothing changes.
		if ((selectedItem == null) || selectedItem.equals(item)) {
			final AlternativeItem d = getDefaultItem();
			if (toggle && (d != null)) {
				if (d.equals(selectedItem)) {
				} else {
					if (selectedItem != null) {
						selectedItem.setSelected(false);
					}
					selectedItem = d;
					selectedItem.setSelected(true);
				}
			}
		} else {
			selectedItem.setSelected(false);
			item.setSelected(true);
			selectedItem = item;
		}
	}

	public void clear() {
		final AlternativeItem d = getDefaultItem();
		// The default is selected when toggle is on and it is not already selected; otherwise the
		// selection becomes null, even when the default was the one selected, and every other item
		// is then unset.
		if (toggle
			&& (selectedItem != d)
			&& (d != null)) {
			selectedItem = d;
			d.setSelected(true);
		} else {
			selectedItem = null;
		}
		for (final AlternativeItem item: items) {
			if (item != selectedItem) {
				item.setSelected(false);
			}
		}
	}

}
