/*
 * Drives MainActivity under Robolectric, building a fresh activity in each test. It checks what
 * the options menu launches, and that the bottom tabs and the ViewPager select each other. It also
 * checks when a permission result replaces the pager adapter, when denied permissions are
 * requested again, and how the overlay banner behaves. Each click that starts a screen is followed
 * by nextActivity, which reads the intent that the click produced. Permissions and system settings
 * are arranged before the activity is built, because the assertions depend on what the activity
 * sees during setup.
 */
package mukesh.call;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static mukesh.call.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity: its menu, the tabs kept in step with the pager, permissions and the banner. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Routes a menu click through the activity's own handler, using an item from a menu the test
     * inflated, so no real action bar is involved.
     */
    private static void select(MainActivity activity, MenuBuilder menu, int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    @Test
    public void menuOpensSearchSettingsShareAndAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onCreateOptionsMenu has to fill this standalone menu before select runs; otherwise
        // Menu.findItem returns null for every id.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        select(activity, menu, R.id.menu_search_intent);
        assertEquals(FilterActivity.class.getName(), nextActivity().getComponent().getClassName());
        select(activity, menu, R.id.menu_settings);
        assertEquals(SettingActivity.class.getName(), nextActivity().getComponent().getClassName());
        select(activity, menu, R.id.share_app);
        // Share goes out wrapped in a chooser, so the text is read from the inner intent stored
        // under EXTRA_INTENT rather than from the chooser.
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://links.example/app",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        select(activity, menu, R.id.about_us);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // android.R.id.message is the framework's message view in an alert dialog. Only the start
        // (the about string) and the end (the version line) are asserted, so anything between them
        // is left unchecked.
        String message = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith(activity.getString(R.string.about_us_text)));
        assertTrue(message.endsWith("Version : 1.0"));
    }

    @Test
    public void tabsAndPagerStayInStepAndSearchShowsOnTheFirstOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView tabs = activity.findViewById(R.id.navigation);
        ViewPager pager = activity.findViewById(R.id.myPager);

        // Selecting the second tab must move the pager to index 1 and hide search in the
        // optionsMenu field that the activity keeps.
        tabs.setSelectedItemId(R.id.navigation_recent_calls);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(activity.optionsMenu.findItem(R.id.menu_search_intent).isVisible());

        // The reverse direction: moving the pager back to index 0 must select the first tab and
        // show search again.
        pager.setCurrentItem(0);
        assertEquals(R.id.navigation_from_database, tabs.getSelectedItemId());
        assertTrue(activity.optionsMenu.findItem(R.id.menu_search_intent).isVisible());
    }

    @Test
    public void pagesAreRebuiltOnceThePermissionsAreGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.myPager);
        Object before = pager.getAdapter();

        // An empty grant-results array must leave the same adapter in place, so request code 1
        // alone does not rebuild the pages.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertSame(before, pager.getAdapter());

        // With all three read permissions granted, a result holding PERMISSION_GRANTED replaces
        // the adapter and leaves the pager on page 0.
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotSame(before, pager.getAdapter());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void deniedPermissionsAreAskedAgainOnlyWhenTheScreenComesBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity screen = shadowOf(controller.get());
        // This is the request recorded during setup. The identity checks below tell whether a
        // newer request object has been recorded since.
        Object asked = screen.getLastRequestedPermission();
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CALL_LOG},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Pausing and resuming alone must not ask for the permissions again.
        controller.pause().resume();
        assertSame(asked, screen.getLastRequestedPermission());

        // Going through stop, restart and start does produce a new request, so only a return from
        // the stopped state asks again.
        controller.pause().stop().restart().start().resume();
        assertNotSame(asked, screen.getLastRequestedPermission());
    }

    @Test
    public void popupBannerOpensSettingsAndGoesOnceOverlaysAreAllowed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = activity.findViewById(R.id.enable_popup_view_id);
        // With overlays not yet allowed, the banner's first button opens the settings screen.
        find(banner, android.widget.Button.class).get(0).performClick();
        assertEquals(SettingActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Once overlays are allowed, a newly built activity hides the banner and writes popup=true
        // into the default preferences, without any tap from the user.
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.enable_popup_view_id).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("popup", false));
    }
}
