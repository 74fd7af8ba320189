/*
 * Binds a list of navigation groups to an expandable list. Group rows show the group's icon and
 * title, and child rows show text taken from the group's child list. Counts and items are read
 * from the shared list on every call, so changes to it show once the list is notified. Ids are
 * plain positions and are reported as unstable.
 */
package com.dm.dmbook5.ui.adapters;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alexvasilkov.android.commons.utils.Views;
import com.dm.dmbook5.R;
import com.dm.dmbook5.data.NavigationGroup;

import java.util.List;

/**
 * The drawer's rows: each group with its icon and title, each child with its title. The list is
 * kept as given, so the rows follow its changes after notifyDataSetChanged.
 */
public class NavigationAdapter extends BaseExpandableListAdapter {

	/**
	 * Held by reference and never copied, so whoever changes this list must call
	 * notifyDataSetChanged afterwards.
	 */
	@NonNull
	private final List<NavigationGroup> mGroups;

	public NavigationAdapter(@NonNull List<NavigationGroup> groups) {
		mGroups = groups;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).getChild().size();
	}

	@Override
	public NavigationGroup getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Integer getChild(int groupPosition, int childPosition) {
		// Each child is an Integer. getChildView passes it to setText, where it unboxes to a
		// string resource id.
		return mGroups.get(groupPosition).getChild().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Only unique within one group: the first child of every group has id 0. For that reason
		// hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is reused as is. A new row is inflated with attachToRoot false, so it
		// gets the parent's layout params and the list adds it itself.
		View view = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.item_navigation_group, parent, false);
		NavigationGroup group = getGroup(groupPosition);
		Views.<ImageView>find(view, R.id.navigation_group_icon).setImageResource(group.getIcon());
		Views.<TextView>find(view, R.id.navigation_group_title).setText(group.getTitle());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The child layout's root must itself be a TextView, or this cast fails.
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.item_navigation_child, parent, false));
		view.setText(getChild(groupPosition, childPosition));
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
