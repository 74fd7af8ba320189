package com.dm.dmbook5.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups can expand with their child rows fading in, and collapse
 * once their child rows have faded out.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	private static final long ANIMATION_DURATION = 250;

	/**
	 * The group whose child rows fade in at the next layout, or -1.
	 */
	private int mExpandingGroup = -1;

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean expandGroupWithAnimation(int groupPosition) {
		mExpandingGroup = groupPosition;
		return expandGroup(groupPosition);
	}

	/**
	 * A group with no child row on screen collapses at once.
	 */
	public boolean collapseGroupWithAnimation(final int groupPosition) {
		final List<View> rows = getChildRows(groupPosition);
		if (rows.isEmpty()) {
			return collapseGroup(groupPosition);
		}
		for (View row : rows) {
			row.animate().alpha(0f).setDuration(ANIMATION_DURATION);
		}
		// The rows are given back their alpha before the list recycles them for other rows.
		rows.get(0).animate().withEndAction(new Runnable() {
			@Override
			public void run() {
				for (View row : rows) {
					row.setAlpha(1f);
				}
				collapseGroup(groupPosition);
			}
		});
		return true;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (mExpandingGroup >= 0) {
			for (View row : getChildRows(mExpandingGroup)) {
				row.setAlpha(0f);
				row.animate().alpha(1f).setDuration(ANIMATION_DURATION);
			}
			mExpandingGroup = -1;
		}
	}

	private List<View> getChildRows(int groupPosition) {
		List<View> rows = new ArrayList<>();
		int count = getExpandableListAdapter().getChildrenCount(groupPosition);
		for (int child = 0; child < count; child++) {
			int flatPosition = getFlatListPosition(getPackedPositionForChild(groupPosition, child));
			View row = getChildAt(flatPosition - getFirstVisiblePosition());
			if (row != null) {
				rows.add(row);
			}
		}
		return rows;
	}
}
