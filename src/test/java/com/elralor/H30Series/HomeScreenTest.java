/*
 * Checks the home screen built by MainActivity. Each of the six app buttons starts its own
 * activity, and menu items 1 and 2 start discovery and settings. Dragging an app onto another slot
 * swaps the two apps, and the new order survives when the screen is built again. Drag events are
 * made through DragEvent's hidden obtain method, found by reflection.
 */
package com.elralor.H30Series;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Each pair is an app button and the slot layout that holds it by default; SCREENS gives, at
     * the same index, the activity that button starts.
     */
    private static final int[][] APPS = {
            {R.id.buttonChannelInfo, R.id.l1}, {R.id.buttonAnalyzer, R.id.l2}, {R.id.buttonDatalogs, R.id.l3},
            {R.id.buttonProfiles, R.id.l4}, {R.id.buttonChannelPlans, R.id.l5}, {R.id.buttonAbout, R.id.l6}};
    private static final Class<?>[] SCREENS = {ChannelInfoActivity.class, AnalyzerActivity.class,
            DatalogsActivity.class, QualityProfilesActivity.class, ChannelPlansActivity.class, AboutActivity.class};

    @Test
    public void eachAppButtonOpensItsScreen() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < APPS.length; i++) {
            View button = home.findViewById(APPS[i][0]);
            // The button sits two levels below its slot.
            assertEquals(APPS[i][1], ((View) button.getParent().getParent()).getId());
            button.performClick();
            assertEquals(SCREENS[i].getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void menuOpensDiscoveryAndSettings() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These are menu item ids: id 1 opens discovery and id 2 opens settings.
        shadowOf(home).clickMenuItem(1);
        assertEquals(DiscoveryActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(2);
        assertEquals(PrefsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void draggedAppSwapsWithTheOneInItsSlotAndStaysThere() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity home = controller.get();
        View channelInfo = home.findViewById(R.id.channelInfoLayout);
        ViewGroup slot3 = home.findViewById(R.id.l3);
        // The long click starts dragging the channel info app.
        channelInfo.performLongClick();
        // The slot gets the start and the drop events directly, since no drag runs through the
        // window.
        slot3.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, channelInfo));
        slot3.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, channelInfo));
        // Channel info moves into slot 3, and the datalogs app from slot 3 takes slot 1.
        assertEquals(R.id.l3, ((View) channelInfo.getParent()).getId());
        assertEquals(R.id.l1, ((View) home.findViewById(R.id.datalogsLayout).getParent()).getId());
        // Destroying the activity before building a new one shows that the order is kept beyond
        // the view tree.
        controller.pause().stop().destroy();

        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.id.l3, ((View) again.findViewById(R.id.channelInfoLayout).getParent()).getId());
        assertEquals(R.id.l1, ((View) again.findViewById(R.id.datalogsLayout).getParent()).getId());
        // The slot not involved keeps its app.
        assertEquals(R.id.l2, ((View) again.findViewById(R.id.analyzerLayout).getParent()).getId());
    }

    /** DragEvent has no public factory: its hidden obtain() is called with the action and the dragged view. */
    private static DragEvent dragEvent(int action, View dragged) throws Exception {
        // Takes the first declared obtain with more than six parameters and fills floats and ints
        // with 0, booleans with false, every Object parameter with the dragged view, and leaves
        // the rest null.
        for (Method obtain : DragEvent.class.getDeclaredMethods()) {
            if (obtain.getName().equals("obtain") && obtain.getParameterCount() > 6) {
                Class<?>[] types = obtain.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == float.class) args[i] = 0f;
                    else if (types[i] == int.class) args[i] = 0;
                    else if (types[i] == boolean.class) args[i] = false;
                    else if (types[i] == Object.class) args[i] = dragged;
                }
                // The first parameter is taken as the action.
                args[0] = action;
                // obtain is hidden, so access checks are turned off before the static call.
                obtain.setAccessible(true);
                return (DragEvent) obtain.invoke(null, args);
            }
        }
        throw new AssertionError("no DragEvent.obtain");
    }
}
