/*
 * Opens FilterActivity over three saved comments and types into its search view, checking how many
 * rows the list adapter keeps. The search view and the toolbar are found by type in the window's
 * view tree, after the looper is idled so that the tree is current.
 */
package mukesh.call;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static mukesh.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FilterActivity: saved comments narrowed by the search text. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    private static View screen(ActivityController<FilterActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().getWindow().getDecorView();
    }

    private static int shown(ActivityController<FilterActivity> controller) {
        // Counts adapter items rather than laid-out children, so rows off screen still count.
        return ((RecyclerView) controller.get().findViewById(R.id.read_database_recycler_filter)).getAdapter().getItemCount();
    }

    @Test
    public void commentsAreFilteredByTheQueryWhichSurvivesRecreation() {
        dao().insert(record("+919876500000", "Asha", "Pay RENT", 1L, 0));
        dao().insert(record("+919876511111", null, "rent due", 1L, 0));
        dao().insert(record("+919876522222", null, "call back", 1L, 0));
        ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class).setup();
        assertEquals(3, shown(controller));

        // Matching ignores case: Rent keeps Pay RENT and rent due and drops call back.
        find(screen(controller), SearchView.class).get(0).setQuery("Rent", false);
        assertEquals(2, shown(controller));

        // After recreation, both the query and the filtered count of 2 must come back.
        controller.recreate();
        assertEquals("Rent", find(screen(controller), SearchView.class).get(0).getQuery().toString());
        assertEquals(2, shown(controller));
    }

    @Test
    public void collapsingTheSearchClosesTheScreen() {
        ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class).setup();
        // Collapsing the expanded search action finishes the screen.
        find(screen(controller), Toolbar.class).get(0).collapseActionView();
        assertTrue(controller.get().isFinishing());
    }
}
