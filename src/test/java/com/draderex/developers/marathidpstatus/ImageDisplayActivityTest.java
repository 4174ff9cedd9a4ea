/*
 * Drives the full-screen picture pager through Robolectric, building it from an intent that
 * carries a list of status items, a start index of 0 and a network flag. Most tests wait for the
 * first page's bottom bar to appear before pressing its favourite, save, share, set-as or category
 * buttons. They then check the toasts, shared preferences, started intents, written files and
 * recorded service requests each button leaves behind. The last tests cover the no-network
 * fallback, an offline resource picture, location updates and the back-button ad and exit paths.
 */
package com.draderex.developers.marathidpstatus;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.draderex.developers.marathidpstatus.model.StatusItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageDisplayActivityTest extends AppTestSupport {

    /**
     * Builds the screen with the network flag on and runs setup(), which takes the activity
     * through create, start and resume so its pager already has pages.
     */
    private static ImageDisplayActivity open(StatusItem... pictures) {
        return screen(true, pictures).setup().get();
    }

    /**
     * Returns the controller unstarted, so a caller can choose the network flag or drive the
     * lifecycle itself. The varargs are copied into an ArrayList because putExtra takes that list
     * through its Serializable overload.
     */
    private static ActivityController<ImageDisplayActivity> screen(boolean networkAvailable, StatusItem... pictures) {
        ArrayList<StatusItem> list = new ArrayList<>();
        for (StatusItem picture : pictures) {
            list.add(picture);
        }
        Intent intent = new Intent(app(), ImageDisplayActivity.class)
                .putExtra("ARRAY", list).putExtra("IMAGENUM", 0).putExtra("NETWORKAVAILABLE", networkAvailable);
        return Robolectric.buildActivity(ImageDisplayActivity.class, intent);
    }

    /** The first page, once its picture is shown. */
    private static View loadedPage(ImageDisplayActivity activity) {
        // Child 0 is taken as the first page, which holds here because every caller opens at index
        // 0.
        final View page = activity.viewPager.getChildAt(0);
        // The bottom bar is read as the sign that the picture finished loading; in the failure
        // test it stays GONE, which is why that test waits on the drawable instead.
        waitFor("the picture", () -> page.findViewById(R.id.bottom_container).getVisibility() == View.VISIBLE);
        return page;
    }

    private static int drawableOf(View page, int id) {
        // The shadow gives back the resource id the drawable was inflated from, so icon state can
        // be compared with R.drawable ids. For example, a solid favourite icon yields
        // R.drawable.ic_menu_favorite_solid.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void picturesDownloadWithProgressThenShowTheirActionsAndSendViewCounts() throws Exception {
        // Starts recording service requests before the activity opens, so the view count sent for
        // the first page is caught.
        List<Request<?>> requests = recordRequests(true);
        ImageDisplayActivity activity = open(new StatusItem("p3", "3", "attitude"), new StatusItem("p4", "4", "attitude"));
        View page = loadedPage(activity);

        // Once loaded, the progress bar is hidden and the bitmap is the 120-pixel-wide picture
        // served for name 3.
        assertEquals(View.GONE, page.findViewById(R.id.image_load_progress_bar_method2).getVisibility());
        assertEquals(120, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.view_pager_image_method2)).getDrawable()).getBitmap().getWidth());
        TextView label = page.findViewById(R.id.catname_txview);
        assertEquals("दृष्टिकोन", label.getText().toString());
        // Each page shown sends its own view count: index 0 belongs to picture 3, and moving to
        // page 1 adds a second request for picture 4.
        assertEquals("imagename=3&", form(MainActivityTest.find(requests, R.string.viewcount_url, 0)));
        activity.viewPager.setCurrentItem(1);
        assertEquals("imagename=4&", form(MainActivityTest.find(requests, R.string.viewcount_url, 1)));

        // The category label opens that category and also stores its key under CATEGORYNAME.
        label.performClick();
        assertEquals("attitude", nextStarted().getStringExtra("CAT"));
        assertEquals("attitude", prefs().getString("CATEGORYNAME", null));
    }

    @Test
    public void favouritesAreAddedAndRemoved() throws Exception {
        List<Request<?>> requests = recordRequests(true);
        View page = loadedPage(open(new StatusItem("p3", "3", "attitude")));
        View favourite = page.findViewById(R.id.ic_fav);

        // The first click adds the name "3" to the FAVORITES set, switches to the solid icon and
        // sends one favourite count.
        favourite.performClick();
        assertEquals("Added to the Favorites!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getStringSet("FAVORITES", null).contains("3"));
        assertEquals(R.drawable.ic_menu_favorite_solid, drawableOf(page, R.id.ic_fav));
        assertEquals("imagename=3&", form(MainActivityTest.find(requests, R.string.favcount_url, 0)));

        // The second click empties the set and restores the outline icon. The count stays at 1, so
        // removing a favourite sends no request.
        favourite.performClick();
        assertEquals("Removed from the Favorites!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getStringSet("FAVORITES", null).isEmpty());
        assertEquals(R.drawable.ic_menu_favorite, drawableOf(page, R.id.ic_fav));
        assertEquals(1, MainActivityTest.count(requests, R.string.favcount_url));
    }

    @Test
    public void saveWritesToTheDownloadFolderAndSendsTheDownloadCount() throws Exception {
        List<Request<?>> requests = recordRequests(true);
        View page = loadedPage(open(new StatusItem("p4", "4", "attitude")));
        // Saved pictures are expected under Download/MarathiDPStatus in external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/MarathiDPStatus");

        page.findViewById(R.id.ic_save).performClick();

        // Saving runs asynchronously, so the file, the toast and the download count are each
        // waited for rather than checked right after the click.
        waitFor("the saved picture", () -> folder.list() != null && folder.list().length == 1);
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image saved as: " + folder.getAbsolutePath()));
        waitFor("the download count", () -> MainActivityTest.count(requests, R.string.downloadcount_url) == 1);
    }

    @Test
    public void shareAndSetAsHandOnTheCachedPictureThroughTheFileProvider() {
        ImageDisplayActivity activity = open(new StatusItem("p4", "4", "attitude"));
        View page = loadedPage(activity);

        page.findViewById(R.id.ic_share).performClick();
        // The share button starts a chooser whose EXTRA_INTENT holds the real ACTION_SEND intent,
        // so the inner intent is unwrapped before checking it.
        waitFor("the share chooser", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The picture is written as images/imageshare.jpg in the cache directory and passed
        // through the file provider's content URI. The next assertion checks that this cached file
        // is not empty.
        assertEquals(Uri.parse("content://com.draderex.developers.marathidpstatus.fileprovider/images/imageshare.jpg"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(app().getCacheDir(), "images/imageshare.jpg").length() > 0);

        // Set-as follows the same path with its own file, imageset.jpg, carried as the
        // ACTION_ATTACH_DATA data URI rather than as a stream extra.
        page.findViewById(R.id.ic_setas).performClick();
        waitFor("the set-as chooser", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent setAs = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("content://com.draderex.developers.marathidpstatus.fileprovider/images/imageset.jpg", setAs.getDataString());
    }

    @Test
    public void reportAnIssueSendsNameCommentAndCategoryAndReloadLoadsThePictureAgain() throws Exception {
        List<Request<?>> requests = recordRequests(true);
        ImageDisplayActivity activity = open(new StatusItem("p3", "3", "attitude"));

        // The issue dialog shows the picture's name; the comment typed into it is posted together
        // with the name and category as form fields.
        shadowOf(activity).clickMenuItem(R.id.options_issue);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("3", ((TextView) dialog.findViewById(R.id.dialog_image_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_comment)).setText("blurry");
        dialog.findViewById(R.id.dialog_submit_btn).performClick();

        String form = form(MainActivityTest.find(requests, R.string.image_issue_url, 0));
        // Passing the form as the assertion message shows the actual body if any of the three
        // fields is missing.
        assertTrue(form, form.contains("imagename=3&") && form.contains("comment=blurry&") && form.contains("cat=attitude&"));
        assertFalse(dialog.isShowing());

        // The page is allowed to finish loading before reload, so the hidden bottom bar afterwards
        // proves that reload cleared it and started loading again.
        loadedPage(activity);
        shadowOf(activity).clickMenuItem(R.id.options_reload);
        assertEquals(View.GONE, activity.viewPager.getChildAt(0).findViewById(R.id.bottom_container).getVisibility());
        loadedPage(activity);
    }

    @Test
    public void aPictureThatFailsFallsBackToNoNetworkAndSavingItAsksForStorage() {
        // Name 999 gives a picture that fails to load, so the page shows the no_network drawable
        // and keeps its action bar hidden.
        ImageDisplayActivity activity = open(new StatusItem("p9", "999", "love"));
        View page = activity.viewPager.getChildAt(0);

        waitFor("the fallback", () -> ((ImageView) page.findViewById(R.id.view_pager_image_method2)).getDrawable() != null);
        assertEquals(R.drawable.no_network, drawableOf(page, R.id.view_pager_image_method2));
        assertEquals(View.GONE, page.findViewById(R.id.bottom_container).getVisibility());

        // In this test no write permission is held, so pressing save asks for
        // WRITE_EXTERNAL_STORAGE instead of writing a file.
        page.findViewById(R.id.ic_save).performClick();
        waitFor("the permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void offlineThePictureComesFromItsResourceWithItsActions() {
        // With the network flag off, the item's text is a drawable resource id written as a
        // string, and the picture is loaded from that resource.
        ImageDisplayActivity activity = screen(false, new StatusItem("p1", String.valueOf(R.drawable.loading), "love")).setup().get();
        View page = loadedPage(activity);

        // Saving still works offline; only the toast prefix is checked because the saved file's
        // name is not fixed here.
        page.findViewById(R.id.ic_save).performClick();
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image saved as: "));
    }

    @Test
    public void withPermissionLocationIsFollowedUntilTheScreenCloses() {
        // Uses the shared helper, expecting the activity's one listener to be registered and then
        // removed when the screen closes.
        assertLocationFollowedUntilClosed(screen(true, new StatusItem("p3", "3", "attitude")), 1);
    }

    @Test
    public void backShowsTheInterstitialAtAListedCountElseReturnsToMainActivity() {
        // With the counter at 19, back opens the interstitial, so the activity keeps running until
        // the ad closes.
        prefs().edit().putInt("INTERSTITIALAD", 19).commit();
        ImageDisplayActivity shown = open(new StatusItem("p3", "3", "attitude"));
        shown.onBackPressed();
        assertFalse(shown.isFinishing());
        waitFor("the ad to close", shown::isFinishing);

        ImageDisplayActivity root = open(new StatusItem("p3", "3", "attitude"));
        // As the task's root, back finishes the screen and starts MainActivity with EXIT set to
        // true instead of just closing.
        shadowOf(root).setIsTaskRoot(true);
        root.onBackPressed();
        assertTrue(root.isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("EXIT", false));
    }
}
