/*
 * Robolectric tests of the category screen: its title and two tabs, the sort menu, the drawer, and
 * the back counter that decides when an interstitial ad shows. Screens are opened the way
 * MainActivity opens them, and the tests then read the item lists of the two pager pages while the
 * real service answers. The drawer and back tests check started intents, toasts and the
 * INTERSTITIALAD count rather than network results.
 */
package com.draderex.developers.marathidpstatus;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.view.View;

import com.android.volley.Request;
import com.draderex.developers.marathidpstatus.model.StatusItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest extends AppTestSupport {

    /** Opens a category as MainActivity's handlers do: CATEGORYNAME saved, CAT passed on. */
    private static CategoryActivity open(String category) {
        prefs().edit().putString("CATEGORYNAME", category).commit();
        return start(new Intent(app(), CategoryActivity.class).putExtra("CAT", category));
    }

    private static CategoryActivity start(Intent intent) {
        // setup drives the activity through create, start, postCreate, resume and visible before
        // get returns it.
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    private static TrendingListFragment texts(CategoryActivity activity) {
        // Page 0 of the pager is the text list, and the cast fails at once if the adapter orders
        // pages differently.
        return (TrendingListFragment) ((FragmentPagerItemAdapter) activity.viewPager.getAdapter()).getPage(0);
    }

    private static TrendingGridFragment pictures(CategoryActivity activity) {
        return (TrendingGridFragment) ((FragmentPagerItemAdapter) activity.viewPager.getAdapter()).getPage(1);
    }

    private static void assertAllOf(String category, List<StatusItem> items) {
        // Checked for emptiness first, since the loop alone would pass on an empty list.
        assertFalse(items.isEmpty());
        for (StatusItem item : items) {
            assertEquals(category, item.getCategory());
        }
    }

    @Test
    public void titleAndBothTabsShowTheCategory() {
        CategoryActivity activity = open("love");

        // The title is the category's display name, not the key passed in CAT.
        assertEquals("प्रेम", activity.getSupportActionBar().getTitle());
        assertEquals("Text Status", activity.viewPager.getAdapter().getPageTitle(0));
        assertEquals("DP Status", activity.viewPager.getAdapter().getPageTitle(1));
        // The tabs load independently, so the wait covers whichever finishes last.
        waitFor("both tabs", () -> !texts(activity).items.isEmpty() && !pictures(activity).items.isEmpty());
        assertAllOf("love", texts(activity).items);
        assertAllOf("love", pictures(activity).items);
        assertEquals("Latest", texts(activity).categoryLabel.getText().toString());
        // The banner is in its container once loaded, and the close button takes it away.
        TrendingListFragment list = texts(activity);
        assertEquals(list.adContainer, list.adView.getParent());
        list.adCloseButton.performClick();
        assertEquals(null, list.adView.getParent());
        assertEquals(View.GONE, list.adCloseButton.getVisibility());
    }

    @Test
    public void withPermissionTheScreenAndBothTabsFollowLocationUntilItCloses() {
        // Three listeners: the activity plus each of its two tabs.
        assertLocationFollowedUntilClosed(Robolectric.buildActivity(CategoryActivity.class,
                new Intent(app(), CategoryActivity.class).putExtra("CAT", "love")), 3);
    }

    @Test
    public void sortMenuSendsCategoryAndSortAndShowsTheSortsLabel() throws Exception {
        // Three views are recorded for picture 1 beforehand, so it ranks first by views while
        // picture 2 comes first in the default order.
        for (int i = 0; i < 3; i++) {
            post(app().getString(R.string.viewcount_url), "imagename=1");
        }
        // Forwarded, so the service still answers, but each request is kept for the form check.
        List<Request<?>> requests = recordRequests(true);
        CategoryActivity activity = open("love");
        TrendingGridFragment grid = pictures(activity);
        // Shows the picture tab, whose list the sort menu is checked against.
        activity.viewPager.setCurrentItem(1);
        waitFor("the first load", () -> !grid.items.isEmpty());
        assertEquals("2", grid.items.get(0).getText());

        shadowOf(activity).clickMenuItem(R.id.most_viewed);

        waitFor("the most viewed", () -> "Most Viewed".contentEquals(grid.categoryLabel.getText()) && !grid.items.isEmpty());
        assertEquals("1", grid.items.get(0).getText());
        assertAllOf("love", grid.items);
        Request<?> last = MainActivityTest.find(requests, R.string.serv_url, 1);
        // Volley encodes each parameter as name=value followed by &, hence the trailing &;
        // sort=views is what the Most Viewed item sends.
        assertEquals("cat=love&sort=views&", form(last));
    }

    @Test
    public void drawerButtonsOpenAnotherCategoryWithItsOwnLists() {
        CategoryActivity activity = open("attitude");
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);

        // The header's buttons are found by their visible label.
        withText(header, "प्रेम").performClick();

        // The click starts a new CategoryActivity rather than changing this one, so the test
        // builds it from the recorded intent.
        Intent opened = nextStarted();
        assertEquals("love", opened.getStringExtra("CAT"));
        CategoryActivity love = start(opened);
        assertEquals("प्रेम", love.getSupportActionBar().getTitle());
        waitFor("both tabs", () -> !texts(love).items.isEmpty() && !pictures(love).items.isEmpty());
        assertAllOf("love", texts(love).items);
        assertAllOf("love", pictures(love).items);
    }

    @Test
    public void drawerItems() {
        CategoryActivity activity = open("love");
        NavigationView navigation = activity.findViewById(R.id.nav_view);

        // performIdentifierAction runs each item as a tap would, through the navigation listener.
        navigation.getMenu().performIdentifierAction(R.id.nav_downloaded, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("InternalMemory/Download/MarathiDPStatus/"));

        navigation.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        // The started intent is a chooser that wraps the SENDTO mail intent.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@developer.example", mail.getData().getSchemeSpecificPart());

        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        assertEquals(activity.getString(R.string.share_app), nextStarted().getStringExtra(Intent.EXTRA_TEXT));

        // Opened without animation so it is open at once; closing from Home still animates, hence
        // the wait below.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        navigation.getMenu().performIdentifierAction(R.id.nav_home, 0);
        waitForDrawerToClose(activity.drawerLayout);
    }

    @Test
    public void backAtAListedCountShowsTheInterstitialAndFinishesWhenItCloses() {
        // Back bumps the stored count by one, and a count of 2 leads to the ad.
        prefs().edit().putInt("INTERSTITIALAD", 2).commit();
        CategoryActivity activity = open("love");

        activity.onBackPressed();

        assertEquals(3, prefs().getInt("INTERSTITIALAD", -1));
        // The ad no longer reports loaded once shown, and the screen stays open until the ad
        // closes.
        assertFalse(activity.interstitialAd.isLoaded());
        assertFalse(activity.isFinishing());
        waitFor("the ad to close", activity::isFinishing);
    }

    @Test
    public void theCountWrapsAtFiftyWhereTheAdStillShows() {
        // 49 becomes 0 instead of 50, and the ad still shows for it.
        prefs().edit().putInt("INTERSTITIALAD", 49).commit();
        CategoryActivity activity = open("love");

        // The Up button takes the same path as back.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertEquals(0, prefs().getInt("INTERSTITIALAD", -1));
        assertFalse(activity.isFinishing());
        waitFor("the ad to close", activity::isFinishing);
    }

    @Test
    public void anUnlistedCountFinishesAtOnce() {
        prefs().edit().putInt("INTERSTITIALAD", 4).commit();
        CategoryActivity activity = open("love");

        activity.onBackPressed();

        // Finishes without showing the ad, which stays loaded.
        assertTrue(activity.isFinishing());
        assertTrue(activity.interstitialAd.isLoaded());
        assertEquals(5, prefs().getInt("INTERSTITIALAD", -1));
    }
}
