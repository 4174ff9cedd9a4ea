/*
 * Checks the home screen: its six tabs, daily alarms, interstitial, drawer actions, back-button
 * flow and the list tabs fed by the service. Most tests start the activity through Robolectric and
 * then act on a tab's fragment view, the navigation menu or the options menu. They read the
 * results from started intents, toasts, shared preferences and the shadow system services. The
 * static helpers at the end pick recorded requests by URL resource, and the picture and status
 * screen tests reuse them along with the launcher helper. Request recording must be started before
 * the activity opens so the first loads are caught.
 */
package com.draderex.developers.marathidpstatus;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * setup() runs create, start and resume, so tabs, alarms and the ad are in place when a test
     * begins.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static FragmentPagerItemAdapter tabs(MainActivity activity) {
        // The pager's adapter is cast to the SmartTabLayout adapter type so a tab's fragment can
        // be fetched with getPage.
        return (FragmentPagerItemAdapter) activity.viewPager.getAdapter();
    }

    @Test
    public void startsOnCategoriesWithSixTabsTwoDailyAlarmsAndAnInterstitial() {
        MainActivity activity = start();

        assertEquals("Marathi DP Status", activity.getSupportActionBar().getTitle());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs(activity).getCount(); i++) {
            titles.add(tabs(activity).getPageTitle(i).toString());
        }
        assertEquals(Arrays.asList("Trending Text Status", "Latest Text Status", "Categories",
                "Latest DP Status", "Trending DP Status", "More"), titles);
        // The screen opens on index 2, the categories tab, in the middle of the six titles.
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertTrue(tabs(activity).getPage(2) instanceof CategoryFragment);

        List<Integer> hours = new ArrayList<>();
        // Each alarm's trigger time is turned into an hour of the day and must repeat every day.
        // Sorting makes the check independent of the order in which the two alarms were set.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            hours.add(at.get(Calendar.HOUR_OF_DAY));
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
        Collections.sort(hours);
        assertEquals(Arrays.asList(9, 20), hours);
        assertTrue(activity.interstitialAd.isLoaded());
        // Location is only asked for with the permission, and the drawer stays shut with a network.
        assertTrue(shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners().isEmpty());
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void withoutNetworkTheDrawerOpensAndWithPermissionLocationIsFollowedUntilItCloses() {
        // A null active network stands for being offline, and granting coarse location makes the
        // screen start following location.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();

        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        // The screen and its three list tabs follow location until the screen closes.
        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Four listeners: the activity and its three list tabs.
        assertEquals(4, location.getRequestLocationUpdateListeners().size());
        // Running pause, stop and destroy must remove every listener, leaving none registered.
        screen.pause().stop().destroy();
        assertTrue(location.getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void categoryButtonsOpenTheirCategoryAndFavouritesNeedSome() {
        MainActivity activity = start();
        View categories = tabs(activity).getPage(2).getView();

        // A category button starts CategoryActivity with the category key and stores that key
        // under CATEGORYNAME.
        withText(categories, "प्रेम").performClick();
        Intent opened = nextStarted();
        assertEquals(CategoryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("love", opened.getStringExtra("CAT"));
        assertEquals("love", prefs().getString("CATEGORYNAME", null));

        // With no FAVORITES set stored, the button only shows a toast and starts nothing.
        withText(categories, "Favorites").performClick();
        assertEquals("You don't have any favorites!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // A set holding one name is enough for the favourites button to open the "favorite"
        // category.
        prefs().edit().putStringSet("FAVORITES", new HashSet<>(Arrays.asList("3"))).commit();
        withText(categories, "Favorites").performClick();
        assertEquals("favorite", nextStarted().getStringExtra("CAT"));

        // Text Status opens its own key but leaves CATEGORYNAME at "love", so only the picture
        // categories update that preference.
        withText(categories, "Text Status").performClick();
        assertEquals("textstatus", nextStarted().getStringExtra("CAT"));
        assertEquals("love", prefs().getString("CATEGORYNAME", null));
    }

    @Test
    public void drawerItems() {
        MainActivity activity = start();
        NavigationView navigation = activity.findViewById(R.id.nav_view);

        // With no file explorer installed, the downloaded entry only shows a toast naming the
        // folder path.
        navigation.getMenu().performIdentifierAction(R.id.nav_downloaded, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("InternalMemory/Download/MarathiDPStatus/"));

        navigation.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        // Feedback opens a chooser around an ACTION_SENDTO mail intent addressed to the feedback
        // address.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());

        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_app), share.getStringExtra(Intent.EXTRA_TEXT));

        // The drawer is opened without animation; the home item must then close it, which the
        // helper waits for.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(R.id.nav_home, 0);
        waitForDrawerToClose(activity.drawerLayout);
    }

    @Test
    public void downloadedFolderOpensInAFileExplorer() {
        Intent folder = new Intent(Intent.ACTION_VIEW);
        // Registers an explorer that answers ACTION_VIEW for the download folder with type
        // resource/folder, so the menu item starts it instead of showing the toast.
        folder.setDataAndType(android.net.Uri.parse(android.os.Environment.getExternalStorageDirectory() + "/Download/MarathiDPStatus/"), "resource/folder");
        ResolveInfo explorer = new ResolveInfo();
        explorer.activityInfo = new ActivityInfo();
        explorer.activityInfo.packageName = "files.app";
        explorer.activityInfo.name = "files.app.Browse";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(folder, explorer);
        MainActivity activity = start();

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_downloaded, 0);

        Intent opened = nextStarted();
        assertEquals(folder.getData(), opened.getData());
        assertEquals("resource/folder", opened.getType());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToCategoriesThenExitsOnTheSecondTap() {
        MainActivity activity = start();
        // The counter is stored at 7 so the exit path can be seen to reset it to 0.
        prefs().edit().putInt("INTERSTITIALAD", 7).commit();

        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        // The first back only closes an open drawer.
        activity.onBackPressed();
        waitForDrawerToClose(activity.drawerLayout);

        activity.viewPager.setCurrentItem(0);
        // From any other tab, back returns to the categories tab instead of exiting.
        activity.onBackPressed();
        assertEquals(2, activity.viewPager.getCurrentItem());

        // On the categories tab, the first back shows the tap-again toast and the second finishes
        // the activity.
        activity.onBackPressed();
        assertEquals("Tap again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, prefs().getInt("INTERSTITIALAD", -1));
    }

    @Test
    public void moreAppsOpenTheInstalledAppOrItsStorePage() {
        MainActivity activity = start();
        View more = tabs(activity).getPage(5).getView();

        // With the app not installed, the button opens the app's store page through ACTION_VIEW.
        withText(more, "Hindi DP Status").performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.draderex.developers.hindidpstatus", store.getDataString());

        // Once a launcher activity is registered for the package, the same button starts that app
        // directly.
        installLauncher("com.draderex.developers.hindidpstatus");
        withText(more, "Hindi DP Status").performClick();
        assertEquals("com.draderex.developers.hindidpstatus", nextStarted().getComponent().getPackageName());
    }

    /**
     * Registers a MAIN/LAUNCHER activity named packageName + ".Main" for the package, so the
     * package manager reports the app as installed and launchable.
     */
    static void installLauncher(String packageName) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    @Test
    public void textAndPictureTabsLoadFromTheService() {
        MainActivity activity = start();
        TrendingFragment trendingText = (TrendingFragment) tabs(activity).getPage(0);
        LatestFragment2 latestText = (LatestFragment2) tabs(activity).getPage(1);
        LatestFragment latestPictures = (LatestFragment) tabs(activity).getPage(3);
        TrendingFragment2 trendingPictures = (TrendingFragment2) tabs(activity).getPage(4);

        // All four list tabs load in parallel, so the wait lasts until every list is non-empty.
        waitFor("every tab to load", () -> !trendingText.items.isEmpty() && !latestText.items.isEmpty()
                && !latestPictures.items.isEmpty() && !trendingPictures.items.isEmpty());
        assertEquals(8, trendingText.items.size());
        assertEquals("t7", latestText.items.get(0).getTitle());
        assertEquals("6", latestPictures.items.get(0).getText());
        assertEquals(6, trendingPictures.items.size());
        assertEquals(8, trendingText.recyclerView.getAdapter().getItemCount());
        assertEquals(6, latestPictures.recyclerView.getAdapter().getItemCount());

        // Far from the first tab its view goes; back there, a new view loads the list afresh.
        activity.viewPager.setCurrentItem(5, false);
        // Jumping to the far tab destroys the first tab's view, and coming back builds a new view
        // that loads the list again, once more with 8 items.
        activity.viewPager.setCurrentItem(0, false);
        waitFor("the first tab to load again", () -> trendingText.recyclerView.getAdapter() != null);
        assertEquals(8, trendingText.items.size());
    }

    @Test
    public void trendingTextSortFollowsTheServiceCounts() throws Exception {
        // Five view counts for t7 are sent before recording starts, so t7 has the highest count
        // and should lead the weekly list.
        for (int i = 0; i < 5; i++) {
            post(app().getString(R.string.text_viewcount_url), "id=t7");
        }
        List<Request<?>> requests = recordRequests(true);
        MainActivity activity = start();
        TrendingFragment trendingText = (TrendingFragment) tabs(activity).getPage(0);
        activity.viewPager.setCurrentItem(0);

        shadowOf(activity).clickMenuItem(R.id.weekly_hit);

        // A list still on its way when another sort is picked no longer counts.
        assertTrue(find(requests, R.string.text_trending_url, 0).isCanceled());
        waitFor("the weekly list", () -> "Weekly Hit".contentEquals(trendingText.catNameView.getText())
                && trendingText.items.size() == 8);
        assertEquals("t7", trendingText.items.get(0).getTitle());
    }

    @Test
    public void listsRetryTwiceOnError() throws Exception {
        // With false, requests are recorded but answered by hand, so the test can deliver each
        // error itself.
        List<Request<?>> requests = recordRequests(false);
        MainActivity activity = start();
        Request<?> first = find(requests, R.string.text_latest_url, 0);

        // Each error brings one retry: the first request plus two retries makes 3, and the third
        // error brings no further request.
        first.deliverError(new VolleyError("down"));
        find(requests, R.string.text_latest_url, 1).deliverError(new VolleyError("down"));
        find(requests, R.string.text_latest_url, 2).deliverError(new VolleyError("down"));

        assertEquals(3, count(requests, R.string.text_latest_url));

        // A reload waits for the load under way, and each load has two retries of its own.
        activity.viewPager.setCurrentItem(1, false);
        shadowOf(activity).clickMenuItem(R.id.options_reload);
        // The second reload arrives while the first is still in progress and adds nothing, so the
        // count rises by one to 4. An error on that load then brings its own retry, making 5.
        shadowOf(activity).clickMenuItem(R.id.options_reload);
        assertEquals(4, count(requests, R.string.text_latest_url));
        find(requests, R.string.text_latest_url, 3).deliverError(new VolleyError("down"));
        assertEquals(5, count(requests, R.string.text_latest_url));
    }

    /**
     * Returns the index-th recorded request whose URL equals the resolved string resource,
     * counting only matching requests in recording order; too few matches throw
     * IndexOutOfBoundsException.
     */
    static Request<?> find(List<Request<?>> requests, int url, int index) {
        List<Request<?>> found = new ArrayList<>();
        // Loops over a copy so that requests recorded while the loop runs do not disturb the
        // iteration.
        for (Request<?> request : new ArrayList<>(requests)) {
            if (request.getUrl().equals(app().getString(url))) {
                found.add(request);
            }
        }
        return found.get(index);
    }

    /**
     * Counts requests to one URL resource, using the same copy and match rule as find.
     */
    static int count(List<Request<?>> requests, int url) {
        int n = 0;
        for (Request<?> request : new ArrayList<>(requests)) {
            n += request.getUrl().equals(app().getString(url)) ? 1 : 0;
        }
        return n;
    }
}
