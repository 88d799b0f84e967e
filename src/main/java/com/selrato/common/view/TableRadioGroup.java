/*
 * Keeps one RadioButton checked across a TableLayout whose buttons sit inside nested rows. After
 * inflation it walks the view tree once to listen to every button. A user check then goes through
 * check, which walks the tree again, setting each button and recording the checked id.
 */
package com.selrato.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TableLayout;

/**
 * TableLayout whose RadioButtons, in any row, form one group: checking one unchecks the others.
 */
public class TableRadioGroup extends TableLayout {
	/**
	 * NO_ID when none is checked; listen and setChecked keep it in step.
	 */
	private int checkedId = View.NO_ID;
	/**
	 * True while check sets buttons, so their own change callbacks don't re-enter check.
	 */
	private boolean protectFromCheckedChange = false;

	private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			if (isChecked && !protectFromCheckedChange) {
				check(buttonView.getId());
			}
		}
	};

	public TableRadioGroup(final Context context) {
		super(context);
	}

	public TableRadioGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only buttons present after inflation are listened to; buttons added later don't join the
		// group.
		listen(this);
	}

	private void listen(final ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			final View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				((RadioButton) child).setOnCheckedChangeListener(childListener);
				// If the XML checks several buttons, the last one walked is the one recorded.
				if (((RadioButton) child).isChecked()) {
					checkedId = child.getId();
				}
			} else if (child instanceof ViewGroup) {
				listen((ViewGroup) child);
			}
		}
	}

	/**
	 * Checks the button with this id and unchecks all others; NO_ID or an unknown id leaves none
	 * checked.
	 */
	public void check(final int id) {
		checkedId = View.NO_ID;
		protectFromCheckedChange = true;
		setChecked(this, id);
		protectFromCheckedChange = false;
	}

	private void setChecked(final ViewGroup group, final int id) {
		for (int i = 0; i < group.getChildCount(); i++) {
			final View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				// Example: with buttons 3 and 5, check(5) unchecks 3, checks 5 and sets checkedId
				// to 5. check(7) unchecks both and leaves NO_ID.
				final boolean checked = (id != View.NO_ID) && (child.getId() == id);
				((RadioButton) child).setChecked(checked);
				if (checked) {
					checkedId = id;
				}
			} else if (child instanceof ViewGroup) {
				setChecked((ViewGroup) child, id);
			}
		}
	}

	public int getCheckedRadioButtonId() {
		return checkedId;
	}
}
