/*
 * Robolectric tests that drive the main screen's navigation drawer. They click rows of its
 * expandable list and call the page bridge reached through Page. They then check the last URL
 * loaded into the WebView, the stored user data, or the state of the fragments and action bar. The
 * helpers at the top find the list and the drawer and turn group and child indices into flat-list
 * clicks, and each helper ends by draining the main looper so posted work has run before any
 * assertion. Checks of whether the drawer is open always come after animate, because the drawer
 * only settles when the looper is advanced and its scroll is stepped.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;

import com.dm.dmbook5.data.NavigationGroup;
import com.dm.dmbook5.ui.activities.DinectMainActivity;
import com.dm.sdk.data.UserData;
import com.dm.sdk.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private static ExpandableListView list(Page page) {
        return page.activity.findViewById(R.id.animated_expandable_list_view);
    }

    private static DrawerLayout drawer(Page page) {
        return page.activity.findViewById(R.id.drawer_layout);
    }

    /**
     * Returns the string resource id of a group's title, not its text, so the assertions compare
     * it with R.string ids.
     */
    private static int title(Page page, int group) {
        return ((NavigationGroup) list(page).getExpandableListAdapter().getGroup(group)).getTitle();
    }

    private static void clickGroup(Page page, int group) {
        ExpandableListView list = list(page);
        // performItemClick needs a flat position, so the packed group position is converted first;
        // the view is passed as null and the id as 0.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        Page.idle();
    }

    private static void clickChild(Page page, int group, int child) {
        ExpandableListView list = list(page);
        // A child row only has a flat position while its group is expanded, so the group is
        // clicked first. A group that is already expanded is not clicked again, because a second
        // click would collapse it, as the help test shows.
        if (!list.isGroupExpanded(group)) {
            clickGroup(page, group);
        }
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        Page.idle();
    }

    /**
     * Runs the animations; Robolectric draws nothing, so the drawer's settling is stepped by hand.
     */
    private static void animate(Page page) {
        // Advancing the main looper by one second runs the delayed animation steps; computeScroll
        // then moves the drawer's scroller by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer(page).computeScroll();
        Page.idle();
    }

    @Test
    public void loginAndLogoutSwitchTheLoginRow() {
        Page page = Page.open();
        page.initWidget();

        // Neither a login payload that is not JSON nor a profile update sent before any login
        // changes the first row, which stays the login item.
        page.bridge().loginComplete("not json");
        page.bridge().profileUpdated("{\"surname\":\"Ivanova\"}");
        Page.idle();
        assertEquals(R.string.navigation_view_item_login, title(page, 0));

        // A valid login stores the user's name through StorageUtils, and the first row turns into
        // the home item.
        page.bridge().loginComplete("{\"name\":\"Anna\"}");
        Page.idle();
        assertEquals("Anna", StorageUtils.getUserData(UserData.class).getName());
        assertEquals(R.string.navigation_view_item_home, title(page, 0));
        clickGroup(page, 0);
        assertEquals("javascript:onHomeClick()", page.lastUrl());

        page.bridge().profileUpdated("{\"name\":\"Anna K\"}");
        Page.idle();
        assertEquals("Anna K", StorageUtils.getUserData(UserData.class).getName());
        // While logged in the list holds three groups, whereas the logged-out tests below click
        // group index 3.
        assertEquals(3, list(page).getExpandableListAdapter().getGroupCount());

        // Logout clears the stored name and puts the login row back at position 0, which again
        // sends the login call.
        page.bridge().logoutComplete();
        Page.idle();
        assertNull(StorageUtils.getUserData(UserData.class).getName());
        assertEquals(R.string.navigation_view_item_login, title(page, 0));
        clickGroup(page, 0);
        assertEquals("javascript:onLoginClick()", page.lastUrl());
    }

    @Test
    public void rowsSendTheirClicksAndCloseTheDrawer() {
        Page page = Page.open();
        // Before initWidget, clicking the home row loads the page's base URL instead of a
        // javascript call.
        clickGroup(page, 1);
        assertEquals("http://localhost:8080/", page.lastUrl());

        page.initWidget();
        // Opening through the bridge only shows up in isDrawerOpen after animate has settled the
        // drawer.
        page.bridge().openNavigationView();
        animate(page);
        assertTrue(drawer(page).isDrawerOpen(GravityCompat.START));
        // A leaf row both sends its call and closes the drawer; the close is only visible after
        // the next animate.
        clickGroup(page, 0);
        assertEquals("javascript:onLoginClick()", page.lastUrl());
        animate(page);
        assertFalse(drawer(page).isDrawerOpen(GravityCompat.START));

        clickGroup(page, 1);
        assertEquals("javascript:onHomeClick()", page.lastUrl());
        // clickChild expands the help group first, so its children can be clicked in turn.
        clickChild(page, 2, 0);
        assertEquals("javascript:onHowItWorksClick()", page.lastUrl());
        clickChild(page, 2, 1);
        assertEquals("javascript:onFaqClick()", page.lastUrl());
        clickChild(page, 3, 0);
        assertEquals("javascript:onOfferClick()", page.lastUrl());
    }

    @Test
    public void helpAndOtherExpandAndCollapseWithTheDrawerOpen() {
        Page page = Page.open();
        page.initWidget();
        // The toolbar's home button opens the drawer.
        shadowOf(page.activity).clickMenuItem(android.R.id.home);
        animate(page);
        ExpandableListView list = list(page);

        clickGroup(page, 2);
        assertTrue(list.isGroupExpanded(2));
        animate(page);
        View howItWorks = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)));
        // Alpha 1 after animate shows that the child row's fade-in has finished.
        assertEquals(1f, howItWorks.getAlpha(), 0f);

        // A second click collapses the group. Groups with children, unlike leaf rows, leave the
        // drawer open.
        clickGroup(page, 2);
        animate(page);
        assertFalse(list.isGroupExpanded(2));
        assertTrue(drawer(page).isDrawerOpen(GravityCompat.START));

        clickGroup(page, 3);
        animate(page);
        assertTrue(list.isGroupExpanded(3));
        assertTrue(drawer(page).isDrawerOpen(GravityCompat.START));

        // The first back press only closes the open drawer; the second one finishes the activity.
        page.activity.onBackPressed();
        animate(page);
        assertFalse(drawer(page).isDrawerOpen(GravityCompat.START));
        assertFalse(page.activity.isFinishing());
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void askAQuestionOpensAMailChooser() {
        Page page = Page.open();
        // Earlier starts are cleared, so getNextStartedActivity returns the one caused by this
        // click.
        shadowOf(page.activity).clearNextStartedActivities();
        clickChild(page, 2, 2);

        // The click starts a chooser that wraps a SENDTO intent; the scheme-specific part of its
        // data URI holds the recipient address.
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@localhost", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void aboutShowsWithTheToolbarAndHomeBringsThePageBack() {
        Page page = Page.open();
        page.initWidget();
        View divider = page.activity.findViewById(R.id.divider);

        // The about row shows the about fragment and hides the main one, shows the action bar with
        // its title, and makes the divider visible.
        clickChild(page, 3, 1);
        Fragment about = page.activity.getSupportFragmentManager().findFragmentByTag("about_fragment");
        assertTrue(about.isVisible());
        assertEquals("Dinect", ((android.widget.TextView) about.getView().findViewById(R.id.about_name)).getText().toString());
        assertTrue(page.activity.getSupportActionBar().isShowing());
        assertEquals("About", page.activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, divider.getVisibility());
        assertTrue(page.activity.getSupportFragmentManager().findFragmentByTag("main_fragment").isHidden());

        // The home row undoes every one of those changes and leaves the divider INVISIBLE rather
        // than GONE.
        clickGroup(page, 1);
        assertTrue(about.isHidden());
        assertTrue(page.activity.getSupportFragmentManager().findFragmentByTag("main_fragment").isVisible());
        assertFalse(page.activity.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, divider.getVisibility());
    }

    @Test
    public void savedStateSurvivesRecreation() {
        // The launch intent carries a push payload, which the bridge must still return after
        // re-creation.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), DinectMainActivity.class)
                .putExtra("push", "{\"title\":\"Sale\"}");
        Page page = Page.open(push);
        page.initWidget();
        page.bridge().loginComplete("{\"name\":\"Anna\"}");
        // The action is queued with call; after recreate, the restored WebView's last load
        // dispatches it.
        page.activity.call("OPEN_CARD");
        clickChild(page, 2, 1);

        page.controller.recreate();
        // After recreate the controller holds a new activity, so a new Page is built and the old
        // page's activity is no longer used.
        Page again = Page.of(page.controller);
        FragmentManager fragments = again.activity.getSupportFragmentManager();
        assertEquals("javascript:webviewDispatchAction(\"OPEN_CARD\")",
                shadowOf(again.restoredWebView()).getLastLoadedUrl());
        assertEquals("{\"title\":\"Sale\"}", again.bridge().getPushNotification());

        again.initWidget();
        // The login survives re-creation, so the first row is still home and sends the home call.
        assertEquals(R.string.navigation_view_item_home, title(again, 0));
        clickGroup(again, 0);
        assertEquals("javascript:onHomeClick()", again.lastUrl());
        assertTrue(fragments.findFragmentByTag("about_fragment").isHidden());
    }
}
