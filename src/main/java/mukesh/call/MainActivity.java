/*
 * Main screen with a two-page ViewPager, the database page at index 0 and recent calls at 1, kept
 * in step with a bottom navigation bar in both directions. The options menu shows search only on
 * page 0 and also offers settings, sharing and an about dialog. onResume checks the required
 * permissions and asks for missing ones. onRequestPermissionsResult rebuilds the pager once the
 * three read permissions are held. Two boolean fields carry the outcome of a request from that
 * callback to the next onResume. onStart records in the "popup" preference whether drawing over
 * other apps is allowed and shows or hides a prompt view. The selected tab survives recreation
 * through the "saveState" key.
 */
package mukesh.call;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class MainActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Set true only by onRequestPermissionsResult when the three read permissions are held.
     * onResume clears it after it resets navigation. checkPermissions declares a local of the same
     * name that hides this field.
     */
    private boolean permissionsGranted;
    /**
     * Set when any result of a request is not granted. The next onResume reads it and clears it.
     */
    private boolean permissionsDenied;
    private int savedNavItemId;
    BottomNavigationView bottomNavigation;
    ViewPager viewPager;
    /**
     * Null until onPrepareOptionsMenu runs, so the navigation listener checks it before toggling
     * search.
     */
    Menu optionsMenu;
    FragmentPagerAdapter pagerAdapter;





    /**
     * Selecting an item here fires navigationListener. When called from onCreate, viewPager is not
     * yet assigned, so the listener's null check skips paging and the pager simply starts on page
     * 0.
     */
    private void setupNavigation(Bundle savedInstanceState) {
        bottomNavigation = findViewById(R.id.navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        Intent intent = getIntent();
        int load=0;
        if(intent.getExtras()!=null) {
            // A missing "load" key reads as 0. Any nonzero value leaves the bar's default
            // selection alone, though saved state below can still override it.
            load = intent.getExtras().getInt("load");
        }
        if (load==0) {
            bottomNavigation.setSelectedItemId(R.id.navigation_from_database);
        }
        if (savedInstanceState!=null) {
            savedNavItemId = savedInstanceState.getInt("saveState");
            bottomNavigation.setSelectedItemId(savedNavItemId);
        }
    }

    /**
     * Maps bottom items to pages, tab "from database" to page 0 with search visible and "recent
     * calls" to page 1 with search hidden. Returning true shows the item as selected, while false
     * for unknown ids leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_recent_calls:
                    if(viewPager!=null) {
                        viewPager.setCurrentItem(1);
                    }
                    if(optionsMenu!=null) {
                        optionsMenu.findItem(R.id.menu_search_intent).setVisible(false);
                    }
                    return true;
                case R.id.navigation_from_database:
                    if(viewPager!=null) {
                        viewPager.setCurrentItem(0);
                    }
                    if(optionsMenu!=null) {
                        optionsMenu.findItem(R.id.menu_search_intent).setVisible(true);
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * Returns true only when all four permissions are held. A missing group triggers a request
     * with code 1; CALL_PHONE is asked for only when the other three are held, as the system
     * cancels a second request made while one is pending.
     */
    private boolean checkPermissions() {
        boolean permissionsGranted = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Log.d("MainActivity", "checkPermissions: READ_CALL_LOGS/READ_CONTACTS/SEND_SMS Permission Given");
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS}, 1);
            Log.d("MainActivity", "checkPermissions: READ_CALL_LOGS/READ_CONTACTS/SEND_SMS Permission Not Given");
            permissionsGranted = false;
        }
        // A missing CALL_PHONE makes the result false even when no request is made for it.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (permissionsGranted) ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
            permissionsGranted = false;
        } else {
            Log.d("MainActivity", "checkPermissions: CALL_PHONE Permission Given");
        }
        return permissionsGranted;
    }






    //=======================================For About Us Dialog==========================================
    private void showAboutDialog() {

        // The message is the about text followed by the version label and number.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.about_us)
                .setMessage(getString(R.string.about_us_text)+"\n\n\n"+getString(R.string.version)+" : "+getString(R.string.version_number))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                })
                .show();
    }

    //===================================Menu Methods 1/2===========================================
    public void goToSettings(View view) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    //=============================================Main Methods===================================================================================================
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before viewPager is found and given its adapter, see the note on setupNavigation.
        setupNavigation(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.app_icon);
        }


        viewPager = findViewById(R.id.myPager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Swiping selects the matching bottom item. That fires navigationListener, which calls
        // setCurrentItem with the page already shown.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("MainActivity", "onPageSelected: Position: " + position);
                switch (position) {
                    case 0:
                        bottomNavigation.setSelectedItemId(R.id.navigation_from_database);
                        break;
                    case 1:
                        bottomNavigation.setSelectedItemId(R.id.navigation_recent_calls);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    //==================================================Menu Methods 2/2==========================================================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.menu_search_intent:
                intent = new Intent(this, FilterActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_settings:
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                return true;
            case R.id.share_app:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
                intent.putExtra(Intent.EXTRA_TEXT, "https://links.example/app");
                // createChooser makes the system show the app picker on every share instead of
                // reusing a default app.
                intent = Intent.createChooser(intent, getString(R.string.share_via));
                startActivity(intent);
                return true;
            case R.id.about_us:
                showAboutDialog();
                return true;
        }
        // Unknown items are also reported as handled, so the event is not passed on.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept so navigationListener can toggle search later. Search is visible only while page 0
        // is current.
        optionsMenu = menu;
        if(viewPager.getCurrentItem()==0) {
            menu.findItem(R.id.menu_search_intent).setVisible(true);
        } else {
            menu.findItem(R.id.menu_search_intent).setVisible(false);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("MainActivity", "onRequestPermissionsResult: MainActivity: Triggered");
        // Both requests in checkPermissions use code 1. An empty grantResults array, as when a
        // request is interrupted, sets no denial flag.
        if (requestCode == 1) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) permissionsDenied = true;
            }
            // CALL_PHONE is not needed here. A new adapter is set so the pages are built again
            // after the grant, and the bar is moved back to the database tab.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = true;
                Log.d("MainActivity", "onRequestPermissionsResult: MainActivity: READ_CALL_LOG/READ_PHONE_STATE/READ_CONTACTS Permissions Granted");
                pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                if(bottomNavigation!=null)
                    bottomNavigation.setSelectedItemId(R.id.navigation_from_database);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("MainActivity", "onRestoreInstanceState: Triggered");
        // Restores the tab saved by onSaveInstanceState. This repeats the selection already made
        // in setupNavigation during onCreate.
        if (savedInstanceState != null) {
            savedNavItemId = savedInstanceState.getInt("saveState");
            if(bottomNavigation!=null)
                bottomNavigation.setSelectedItemId(savedNavItemId);
        }
    }

    //=====================================================================Override Methods===========================================================================

    @Override
    protected void onResume() {
        super.onResume();
        // checkPermissions runs first and may ask again. Navigation is reset only after a grant
        // has been recorded, and the flag is then cleared so later resumes do not reset the tab.
        // The resume that follows a denial does not ask, so the prompt does not come straight back.
        boolean askPermissions = !permissionsDenied;
        permissionsDenied = false;
        // Trace: the first resume with nothing granted requests the three read permissions and
        // returns false. Granting them sets the field. The next resume asks for CALL_PHONE and
        // still returns false, with the field staying true. Once CALL_PHONE is granted, the
        // following resume returns true, resets the tab and clears the field. The short-circuit
        // means checkPermissions is not even called when the previous request had a denial.
        if (askPermissions && checkPermissions() && permissionsGranted) {
            setupNavigation(null);
            permissionsGranted = false;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d("MainActivity", "onSaveInstanceState: Triggered");
        // Stored under "saveState", which both setupNavigation and onRestoreInstanceState read
        // back.
        if(bottomNavigation!=null)
            savedInstanceState.putInt("saveState", bottomNavigation.getSelectedItemId());
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Defaults to false. Once the overlay permission is seen, true is stored and this check is
        // skipped on every later start, leaving the prompt view's visibility as the layout sets
        // it.
        boolean popup = sharedPref.getBoolean("popup",false);
        if(!popup) {
            // Before Android M, drawing over other apps needs no runtime grant, so the permission
            // is treated as held.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                editor.putBoolean("popup",true).apply();
                findViewById(R.id.enable_popup_view_id).setVisibility(View.GONE);
            } else {
                findViewById(R.id.enable_popup_view_id).setVisibility(View.VISIBLE);
            }
        }
    }
}
