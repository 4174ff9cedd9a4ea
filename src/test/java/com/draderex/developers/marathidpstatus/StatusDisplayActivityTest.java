/*
 * Checks the text status pager, opened with two fixed statuses and a start position taken from the
 * intent. Tests find a status's page by its text, press its copy, share, messaging, category,
 * banner and up controls, and check the clipboard, started intents, toasts, recorded view counts
 * and the interstitial counter in preferences. Request recording starts before the activity opens
 * so the first page's view count is caught.
 */
package com.draderex.developers.marathidpstatus;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.draderex.developers.marathidpstatus.model.StatusItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusDisplayActivityTest extends AppTestSupport {

    private static final StatusItem FIRST = new StatusItem("t4", "मी जसा आहे तसाच राहणार.", "attitude");
    private static final StatusItem SECOND = new StatusItem("t5", "खरे मित्र कधीच साथ सोडत नाहीत.", "friendship");

    /**
     * Runs setup() so the pager is laid out at the requested position before the test acts on it.
     */
    private static StatusDisplayActivity open(int position) {
        return screen(position).setup().get();
    }

    private static ActivityController<StatusDisplayActivity> screen(int position) {
        ArrayList<StatusItem> statuses = new ArrayList<>();
        statuses.add(FIRST);
        statuses.add(SECOND);
        // POSITION chooses the first page shown; 1 opens on the second status.
        Intent intent = new Intent(app(), StatusDisplayActivity.class).putExtra("STATUSARRAY", statuses).putExtra("POSITION", position);
        return Robolectric.buildActivity(StatusDisplayActivity.class, intent);
    }

    /** The pager's page that shows the status. */
    private static View page(StatusDisplayActivity activity, StatusItem status) {
        // Searches the laid-out children by their main text instead of using an index, so the
        // lookup does not depend on the order in which the pager added its children.
        for (int i = 0; i < activity.viewPager.getChildCount(); i++) {
            View page = activity.viewPager.getChildAt(i);
            if (status.getText().contentEquals(((TextView) page.findViewById(R.id.maintext)).getText())) {
                return page;
            }
        }
        // Reaching this means the status's page was not laid out, for example one too far from the
        // current item.
        throw new AssertionError("no page for " + status.getTitle());
    }

    private static String clipboard() {
        // Reads the first item of the primary clip, which the copy buttons are expected to fill.
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void withPermissionLocationIsFollowedUntilTheScreenCloses() {
        // Expects exactly one location listener, which must be removed when the screen closes.
        assertLocationFollowedUntilClosed(screen(0), 1);
    }

    @Test
    public void eachPageShownSendsItsViewCount() throws Exception {
        List<Request<?>> requests = recordRequests(true);
        StatusDisplayActivity activity = open(1);

        assertEquals("स्टेटस", activity.getSupportActionBar().getTitle());
        assertEquals(1, activity.viewPager.getCurrentItem());
        activity.viewPager.setCurrentItem(0);

        // The starting page sends its count first (t5), and moving to page 0 then sends t4's.
        assertEquals("id=t5&", form(MainActivityTest.find(requests, R.string.text_viewcount_url, 0)));
        assertEquals("id=t4&", form(MainActivityTest.find(requests, R.string.text_viewcount_url, 1)));
    }

    @Test
    public void copyShareAndTheMessagingApps() {
        StatusDisplayActivity activity = open(1);
        View page = page(activity, SECOND);
        // Copy and share both send the status text followed by a newline and the app link.
        String shared = SECOND.getText() + "\n" + app().getString(R.string.app_link);

        page.findViewById(R.id.ic_copy).performClick();
        assertEquals(shared, clipboard());

        page.findViewById(R.id.ic_share).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(shared, share.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.ic_whatsapp).performClick();
        // Without that messaging app installed, the button shows a toast and opens its store page.
        assertEquals("You don't have WhatsApp installed!", ShadowToast.getTextOfLatestToast());
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", nextStarted().getDataString());

        MainActivityTest.installLauncher("com.facebook.katana");
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).setText("");
        page.findViewById(R.id.ic_fb).performClick();
        assertEquals("com.facebook.katana", nextStarted().getComponent().getPackageName());
        assertEquals(shared, clipboard());
    }

    @Test
    public void theCategoryLabelOpensThatCategory() {
        StatusDisplayActivity activity = open(1);
        TextView label = page(activity, SECOND).findViewById(R.id.catname_txview);
        // The second status's category label is shown for its key "friendship", and clicking it
        // opens that category and stores the key.
        assertEquals("दोस्ती", label.getText().toString());

        label.performClick();

        Intent opened = nextStarted();
        assertEquals(CategoryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("friendship", opened.getStringExtra("CAT"));
        assertEquals("friendship", prefs().getString("CATEGORYNAME", null));
    }

    @Test
    public void bannerClosesAndBackWaitsForTheInterstitial() {
        prefs().edit().putInt("INTERSTITIALAD", 9).commit();
        StatusDisplayActivity activity = open(0);
        // The banner is waited for until it is attached to its container, and the close button
        // then hides the container.
        waitFor("the banner", () -> activity.adView.getParent() == activity.adContainer);

        activity.adCloseButton.performClick();
        assertEquals(View.GONE, activity.adContainer.getVisibility());

        // With the counter at 9, back raises it to 10 and shows the interstitial, so the activity
        // finishes only after the ad closes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        waitFor("the ad to close", activity::isFinishing);
        assertEquals(10, prefs().getInt("INTERSTITIALAD", -1));
    }

    @Test
    public void upAtAnUnlistedCountFinishesAtOnce() {
        StatusDisplayActivity activity = open(0);

        // Up with no stored counter raises it to 1, where no ad is shown, so the activity finishes
        // right away.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
        assertEquals(1, prefs().getInt("INTERSTITIALAD", -1));
    }
}
