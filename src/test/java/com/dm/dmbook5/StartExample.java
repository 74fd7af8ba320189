/*
 * A single test, with no assertions, that builds the main screen, takes the bridge registered
 * under "DinectSDK" from its WebView, and prints the loaded URL. It also prints each drawer
 * group's title with its children, resolved through getString, and finally the JSON from
 * initWidget.
 */
package com.dm.dmbook5;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListAdapter;
import android.webkit.WebView;

import com.dm.dmbook5.data.NavigationGroup;
import com.dm.dmbook5.ui.activities.DinectMainActivity;
import com.dm.sdk.core.WebInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): Robolectric plays Android and starts the app from its manifest, and
 * this plays the page once through the bridge, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        DinectMainActivity<?> activity = Robolectric.buildActivity(DinectMainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        WebInterface page = (WebInterface) shadowOf(webView).getJavascriptInterface("DinectSDK");

        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        ExpandableListAdapter drawer = ((android.widget.ExpandableListView)
                activity.findViewById(R.id.animated_expandable_list_view)).getExpandableListAdapter();
        // Group titles are string resource ids on NavigationGroup.
        for (int group = 0; group < drawer.getGroupCount(); group++) {
            System.out.println("Drawer: " + activity.getString(((NavigationGroup) drawer.getGroup(group)).getTitle()));
            for (int child = 0; child < drawer.getChildrenCount(group); child++) {
                // Children are Integer string resource ids.
                System.out.println("Drawer:   " + activity.getString((Integer) drawer.getChild(group, child)));
            }
        }
        System.out.println("initWidget returned: " + page.initWidget());
    }
}
