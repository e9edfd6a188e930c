/*
 * Robolectric test that launches MainActivity fresh, gathers every visible non-empty text by
 * walking the decor view tree through collectTexts, prints them, and renders the same tree into a
 * PNG file. It then asserts what the first screen holds: the listed labels are present, the pager
 * sits on page 0, bottom navigation has navigation_from_database selected, the enable popup is
 * visible, and READ_CALL_LOG was among the last permissions requested.
 */
package mukesh.call;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainActivity as the phone's launcher starts it the first time, with no permission
 * granted yet. Prints the texts on the screen and writes its picture to target/start.png.
 * Run alone with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void launch() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached and laid out; without that its width and height could be zero and
        // createBitmap would throw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();

        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("Main screen shows: " + texts);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; under Maven that is the module root,
        // where target already exists, otherwise opening the stream fails.
        File picture = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the main screen: " + picture.getAbsolutePath());

        // containsAll ignores order and extra texts, so only these four labels must appear
        // somewhere on screen.
        assertTrue(texts.containsAll(Arrays.asList("Call Notes", "Saved", "Recent", "Enable")));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.myPager)).getCurrentItem());
        assertEquals(R.id.navigation_from_database,
                ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enable_popup_view_id).getVisibility());
        // Only the most recent permission request is checked, so a later request made during
        // startup would hide this one.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CALL_LOG));
    }

    /**
     * Pre-order, depth-first walk: a view that is not VISIBLE is skipped with its whole subtree,
     * so a GONE container holding "Enable" adds nothing even if its children are visible; empty
     * texts are dropped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
