/*
 * Binds the activity's two drawer views and clears them again. The constructor finds drawer_layout
 * and animated_expandable_list_view in the given root, or in the window's decor view by default,
 * and fails if either is missing or of the wrong type. unbind sets both fields and its own target
 * to null.
 */
package com.dm.dmbook5.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dm.dmbook5.R;
import com.dm.dmbook5.ui.view.AnimatedExpandableListView;

public class DinectMainActivity_ViewBinding implements Unbinder {
	private DinectMainActivity target;

	@UiThread
	public DinectMainActivity_ViewBinding(DinectMainActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public DinectMainActivity_ViewBinding(DinectMainActivity target, View source) {
		this.target = target;

		target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
		target.mNavigationExpandableListView = Utils.findRequiredViewAsType(source, R.id.animated_expandable_list_view, "field 'mNavigationExpandableListView'", AnimatedExpandableListView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		DinectMainActivity target = this.target;
		// A second unbind finds the target already null and throws instead of clearing the fields
		// twice.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mDrawerLayout = null;
		target.mNavigationExpandableListView = null;
	}
}
