/*
 * Fills the About screen's two text views from the SDK config: the application name, and a version
 * line built from the version name and version code.
 */
package com.dm.dmbook5.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alexvasilkov.android.commons.utils.Views;
import com.dm.dmbook5.R;
import com.dm.sdk.core.Core;
import com.dm.sdk.ui.fragments.BaseFragment;

/**
 * The About screen: the app's name and version.
 */
public class AboutFragment extends BaseFragment {

	public static AboutFragment createInstance() {
		return new AboutFragment();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_about;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Views.<TextView>find(view, R.id.about_name).setText(Core.config().APPLICATION_NAME);
		// The about_version string is used as a format whose two arguments are the version name,
		// then the version code.
		Views.<TextView>find(view, R.id.about_version).setText(getString(R.string.about_version,
				Core.config().APPLICATION_VERSION_NAME, Core.config().APPLICATION_VERSION_CODE));
	}
}
