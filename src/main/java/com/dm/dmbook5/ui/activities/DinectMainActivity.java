/*
 * The main screen hosts the SDK web view beside a side drawer, whose expandable list is built from
 * NavigationGroup entries. Group and child clicks are turned into fixed constants by
 * getCorrectPosition. Each click then runs a JavaScript handler in the page, opens the mail
 * client, or switches between the web fragment and the about fragment by tag. The inherited
 * mIsLoggedIn flag decides whether the login group sits at index 0, and loginComplete and
 * logoutComplete update this through refreshNavigationView. Before the base onCreate runs, any
 * token left in the SQLite session table is moved into preferences.
 */
package com.dm.dmbook5.ui.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.BindView;

import com.alexvasilkov.android.commons.prefs.Preferences;
import com.dm.dmbook5.R;
import com.dm.dmbook5.data.NavigationGroup;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.ui.adapters.NavigationAdapter;
import com.dm.dmbook5.ui.fragments.AboutFragment;
import com.dm.dmbook5.ui.view.AnimatedExpandableListView;
import com.dm.sdk.core.Core;
import com.dm.sdk.core.DinectWebInterface;
import com.dm.sdk.core.DinectWebViewInterface;
import com.dm.sdk.logic.inject.InjectSavedState;
import com.dm.sdk.ui.activities.MainActivity;
import com.dm.sdk.ui.fragments.BaseFragment;
import com.dm.sdk.ui.fragments.WebViewFragment;
import com.dm.sdk.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DinectMainActivity<T extends BaseFragment> extends MainActivity
		implements DinectWebViewInterface, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * Group constants are positions in the full list with the login group present. Child constants
	 * are indexes within their own group's child list.
	 */
	private final static int NAVIGATION_LOGIN = 0;
	private final static int NAVIGATION_HOME = 1;
	private final static int NAVIGATION_HELP = 2;
	private final static int NAVIGATION_OTHER = 3;
	private final static int NAVIGATION_HELP_SUB_HOW_IT_WORKS = 0;
	private final static int NAVIGATION_HELP_SUB_FAQ = 1;
	private final static int NAVIGATION_HELP_SUB_ASK_A_QUESTION = 2;
	private final static int NAVIGATION_OTHER_SUB_OFFER = 0;
	private final static int NAVIGATION_OTHER_SUB_ABOUT = 1;

	@NonNull
	private List<NavigationGroup> mNavigationGroups = new ArrayList<>();
	@NonNull
	@BindView(R.id.drawer_layout)
	protected DrawerLayout mDrawerLayout;
	@BindView(R.id.animated_expandable_list_view)
	protected AnimatedExpandableListView mNavigationExpandableListView;
	private NavigationAdapter mNavigationAdapter;

	@InjectSavedState
	private String mLastFragmentTag = "main_fragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the migrated token is already in preferences while the
		// base activity is being created.
		moveTokenFromDatabaseIfNeed();
		super.onCreate(savedInstanceState);
		// Both setup steps use the toolbar and the bound drawer views, so they come after
		// super.onCreate.
		setupToolbar();
		setupNavigationView();

		log("SIDE_MENU_ENABLED: true");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void moveTokenFromDatabaseIfNeed() {
		// Migration runs only while no auth_token is stored. If the table is empty, getSession
		// gives null and null is written. The table is then emptied, so a token moves at most
		// once.
		if (Preferences.prefs().getString("auth_token", null) == null) {
			DbHelper dbHelper = new DbHelper(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String token = dbHelper.getSession(db);
			Preferences.prefs().edit()
					.putString("auth_token", token)
					.apply();
			dbHelper.cleanSession(db);
			dbHelper.close();
		}
	}

	@Override
	protected WebViewFragment createWebViewFragment() {
		// The web fragment starts at the BASE_URL given to Core.setup, and DinectWebInterface
		// links it back to this activity.
		return WebViewFragment.createInstance(this, new DinectWebInterface(this), Core.config().BASE_URL);
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			// The toolbar gets the drawer icon but starts hidden; changeOrCreateFragment shows it
			// only when the web fragment is hidden.
			supportActionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.hide();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button opens the drawer; any other item goes to the base class.
				mDrawerLayout.openDrawer(GravityCompat.START);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupNavigationView() {
		mNavigationGroups.add(new NavigationGroup(R.string.navigation_view_item_login, R.drawable.navigation_view_ic_enter, new ArrayList<Integer>()));
		mNavigationGroups.add(new NavigationGroup(R.string.navigation_view_item_home, R.drawable.navigation_view_ic_home, new ArrayList<Integer>()));
		mNavigationGroups.add(new NavigationGroup(R.string.navigation_view_item_help, R.drawable.navigation_view_ic_help,
				new ArrayList<>(Arrays.asList(R.string.navigation_view_item_how,
						R.string.navigation_view_item_faq,
						R.string.navigation_view_item_ask))));
		mNavigationGroups.add(new NavigationGroup(R.string.navigation_view_item_other, R.drawable.navigation_view_ic_others,
				new ArrayList<>(Arrays.asList(R.string.navigation_view_item_offer,
						R.string.navigation_view_item_about))));

		mNavigationAdapter = new NavigationAdapter(mNavigationGroups);

		mNavigationExpandableListView.setOnGroupClickListener(this);
		mNavigationExpandableListView.setOnChildClickListener(this);

		mNavigationExpandableListView.addHeaderView(View.inflate(this, R.layout.navigation_view_header, null));
		mNavigationExpandableListView.setAdapter(mNavigationAdapter);
		// A re-created screen may be logged in already, which hides the login group.
		refreshNavigationView();
	}

	@Override
	public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
		// Example: when logged in, the list starts at Home, so groupPosition 0 becomes 1, which is
		// NAVIGATION_HOME.
		int correctPosition = getCorrectPosition(groupPosition);

		switch (correctPosition) {
			case NAVIGATION_LOGIN:
				onLoginClick();
				// After the page handler runs, the web fragment is brought back with the toolbar
				// hidden.
				changeOrCreateFragment("main_fragment", false);
				break;
			case NAVIGATION_HOME:
				onHomeClick();
				changeOrCreateFragment("main_fragment", false);
				break;
			case NAVIGATION_HELP:
				break;
			case NAVIGATION_OTHER:
				break;
		}

		// Every group toggles its animated expansion. The login and home groups have empty child
		// lists, so nothing is shown under them.
		if (mNavigationExpandableListView.isGroupExpanded(groupPosition)) {
			mNavigationExpandableListView.collapseGroupWithAnimation(groupPosition);
		} else {
			mNavigationExpandableListView.expandGroupWithAnimation(groupPosition);
		}

		// Help and Other only reveal their children, so the drawer stays open for the user to pick
		// one.
		if (correctPosition != NAVIGATION_HELP && correctPosition != NAVIGATION_OTHER) {
			closeNavigationView();
		}

		// Returning true marks the click as handled, so the list's own expand and collapse does
		// not run on top of the animated one.
		return true;
	}

	private int getCorrectPosition(int position) {
		// The login group is hidden while logged in, so the list positions are shifted by one
		return mIsLoggedIn
				? position + 1
				: position;
	}

	@MainThread
	private void closeNavigationView() {
		// runOnUiThread runs the close at once on the UI thread and posts it from any other
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.closeDrawer(GravityCompat.START);
			}
		});
	}

	@Override
	public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition,
	                            long l) {
		switch (getCorrectPosition(groupPosition)) {
			case NAVIGATION_HELP:
				switch (childPosition) {
					case NAVIGATION_HELP_SUB_HOW_IT_WORKS:
						onHowItWorksClick();
						changeOrCreateFragment("main_fragment", false);
						break;
					case NAVIGATION_HELP_SUB_FAQ:
						onFaqClick();
						changeOrCreateFragment("main_fragment", false);
						break;
					case NAVIGATION_HELP_SUB_ASK_A_QUESTION:
						// Asking a question only opens a mail client to the support address; the
						// current fragment stays as it is.
						onAskQuestionClick();
						break;
				}
				break;
			case NAVIGATION_OTHER:
				switch (childPosition) {
					case NAVIGATION_OTHER_SUB_OFFER:
						onOfferClick();
						changeOrCreateFragment("main_fragment", false);
						break;
					case NAVIGATION_OTHER_SUB_ABOUT:
						// The about screen hides the web fragment and shows the toolbar, titled
						// with the about label.
						changeOrCreateFragment("about_fragment", true);
						setToolbarTitle(R.string.navigation_view_item_about);
						break;
				}
				break;
		}

		// Every child click closes the drawer, including positions that no case matches.
		closeNavigationView();

		return true;
	}

	private void setToolbarTitle(@StringRes int stringRes) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(stringRes);
		}
	}

	/**
	 * Does nothing until the web view has loaded, not even the toolbar change. When
	 * hideWebFragment is true, the toolbar and divider are shown; when false, both are hidden. The
	 * fragment is reused by tag or created, the last tag's fragment is hidden, and the target is
	 * shown or added into fl_content. Example: switching from "main_fragment" to "about_fragment"
	 * hides the web fragment, adds AboutFragment once, and stores the new tag.
	 */
	private void changeOrCreateFragment(@NonNull String fragmentTag, boolean hideWebFragment) {
		if (isWebViewLoaded()) {
			ActionBar supportActionBar = getSupportActionBar();
			if (supportActionBar != null) {
				if (hideWebFragment) {
					findViewById(R.id.divider).setVisibility(View.VISIBLE);
					supportActionBar.show();
				} else {
					findViewById(R.id.divider).setVisibility(View.INVISIBLE);
					supportActionBar.hide();
				}
			}
			BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

			if (fragment == null) {
				fragment = createFragmentByTag(fragmentTag);
			}

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(getSupportFragmentManager().findFragmentByTag(mLastFragmentTag));

			if (fragment.isAdded()) {
				transaction.show(fragment);
			} else {
				transaction.add(R.id.fl_content, fragment, fragmentTag);
			}

			transaction.commit();

			mLastFragmentTag = fragmentTag;
		}
	}

	/**
	 * Only "main_fragment" and "about_fragment" are accepted; any other tag throws AssertionError.
	 * The cast to T is unchecked.
	 */
	private T createFragmentByTag(@NonNull String fragmentTag) {
		if (fragmentTag.equals("main_fragment")) {
			return (T) createWebViewFragment();
		} else if (fragmentTag.equals("about_fragment")) {
			return (T) AboutFragment.createInstance();
		} else {
			throw new AssertionError("Try to create fragment with incorrect tag");
		}
	}

	@MainThread
	private void refreshNavigationView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This keeps the login group at index 0 exactly while logged out. Checking
				// isLoginShown first stops repeated refreshes from removing Home or adding a
				// second login group.
				if (mIsLoggedIn) {
					if (isLoginShown()) {
						mNavigationGroups.remove(0);
					}
				} else if (!isLoginShown()) {
					mNavigationGroups.add(0, new NavigationGroup(R.string.navigation_view_item_login, R.drawable.navigation_view_ic_enter, new ArrayList<Integer>()));
				}

				// The adapter holds this same list, so a notify is enough to redraw it.
				mNavigationAdapter.notifyDataSetChanged();
			}
		});
	}

	private boolean isLoginShown() {
		// get(0) needs a non-empty list, and setupNavigationView fills it before the first
		// refresh.
		return mNavigationGroups.get(0).getTitle() == R.string.navigation_view_item_login;
	}

	@Override
	public void onBackPressed() {
		// With the drawer open, back only closes it; the base class handles back otherwise.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else super.onBackPressed();
	}

	@Override
	public void loginComplete(String token) {
		super.loginComplete(token);
		// Login changes mIsLoggedIn in the base class, so the drawer is rebuilt afterwards to drop
		// the login group.
		refreshNavigationView();
	}

	@Override
	public void logoutComplete() {
		super.logoutComplete();
		refreshNavigationView();
	}

	@MainThread
	@Override
	public void openNavigationView() {
		log("Open navigation view");

		// The drawer opening is routed through runOnUiThread, so callers off the UI thread can use
		// this interface method too.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
		});
	}

	@Override
	public void onLoginClick() {
		log("On login click");
		if (isWebViewLoaded()) {
			// Each page handler calls the JavaScript function of the same name, only once the web
			// view has loaded; before that the click is dropped.
			loadUrlInWebFragment("javascript:onLoginClick()");
		}
	}

	@Override
	public void onProfileClick() {
		log("On profile click");
		if (isWebViewLoaded()) {
			loadUrlInWebFragment("javascript:onProfileClick()");
		}
	}

	@Override
	public void onHomeClick() {
		log("On home click");
		if (isWebViewLoaded()) {
			loadUrlInWebFragment("javascript:onHomeClick()");
		}
	}

	@Override
	public void onHowItWorksClick() {
		log("On how it works click");
		if (isWebViewLoaded()) {
			loadUrlInWebFragment("javascript:onHowItWorksClick()");
		}
	}

	@Override
	public void onOfferClick() {
		log("On offer click");
		if (isWebViewLoaded()) {
			loadUrlInWebFragment("javascript:onOfferClick()");
		}
	}

	@Override
	public void onFaqClick() {
		log("On faq click");
		if (isWebViewLoaded()) {
			loadUrlInWebFragment("javascript:onFaqClick()");
		}
	}

	@Override
	public void onAskQuestionClick() {
		log("On ask question click");
		// Unlike the other handlers, this one does not need the web view to be loaded.
		GeneralUtils.openMailClient(this, Core.config().SUPPORT_EMAIL_ADDRESS);
	}

	@Override
	public void changeSettings(String locale) {
		super.changeSettings(locale);
	}

	public void debug(){
		// Sends the WEBVIEW_OPEN_OFFER_BY_ID command with a fixed id through call, then brings the
		// web fragment forward.
		call("WEBVIEW_OPEN_OFFER_BY_ID","{ id: 1223 }");
		changeOrCreateFragment("main_fragment", false);
	}

	@Override
	protected int getLayoutId() {
		// The layout returned here must contain drawer_layout, animated_expandable_list_view,
		// toolbar, divider and fl_content, which this class looks up.
		return R.layout.activity_main_navigation_view;
	}
}
