/*
 * Checks the picture loader and its save helper through one recorder that implements both callback
 * interfaces. Each call is stored as a word, with a suffix when it arrives off the main thread, so
 * one string comparison checks both the order of callbacks and the thread they ran on. The tests
 * cover a successful download with progress, two kinds of failed download, and four saves that
 * exercise folder creation, the overwrite flag and a null bitmap.
 */
package com.draderex.developers.marathidpstatus;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest extends AppTestSupport {

    /** Records what the loader reports, and whether each call came on the main thread. */
    static class Recorder implements ImageLoader.ImageListener, ImageLoader.SaveCallback {
        /**
         * Synchronized because the loader may add to these lists from a worker thread while the
         * test thread polls them in waitFor.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        Bitmap bitmap;

        private void record(String call) {
            // Expected strings such as "[loaded]" carry no suffix, so any callback delivered off
            // the main thread makes the assertion fail.
            calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
        }

        @Override
        public void onImageLoaded(Bitmap bitmap) {
            this.bitmap = bitmap;
            record("loaded");
        }

        @Override
        public void onError(ImageLoader.ImageError error) {
            // Every error must carry a message; a null one fails the test from inside the
            // callback.
            assertNotNull(error.getMessage());
            record("error");
        }

        @Override
        public void onProgress(int progress) {
            this.progress.add(progress);
        }

        @Override
        public void onSaved() {
            record("saved");
        }

        @Override
        public void onSaveError(ImageLoader.ImageError error) {
            record("save error");
        }
    }

    @Test
    public void aPictureArrivesOnTheMainThreadAfterItsProgress() {
        Recorder recorder = new Recorder();
        // Picture 5 from the service's image path is expected to arrive as one "loaded" call with
        // a 120-pixel-wide bitmap.
        new ImageLoader(recorder).load(app().getString(R.string.img_path) + "5.JPG", true);

        waitFor("the picture", () -> !recorder.calls.isEmpty());
        assertEquals("[loaded]", recorder.calls.toString());
        assertEquals(120, recorder.bitmap.getWidth());
        // Only the last progress value is checked, and it must reach 100 before the picture is
        // delivered.
        assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
    }

    @Test
    public void httpErrorsAndDeadAddressesAreErrors() {
        Recorder recorder = new Recorder();
        new ImageLoader(recorder).load(app().getString(R.string.img_path) + "404.JPG", true);
        // Port 1 on localhost is used as an address where nothing answers, so both loads, this one
        // and the 404, must end in onError.
        new ImageLoader(recorder).load("http://localhost:1/1.JPG", false);

        waitFor("two answers", () -> recorder.calls.size() == 2);
        assertEquals("[error, error]", recorder.calls.toString());
    }

    @Test
    public void savingMakesFoldersAndRefusesAMissingPictureOrAnExistingFile() {
        Recorder recorder = new Recorder();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File file = new File(app().getCacheDir(), "a/b/picture.jpeg");

        // The first save creates the missing a/b folders and succeeds. The second, with overwrite
        // off, meets the existing file and reports a save error.
        ImageLoader.saveBitmap(file, bitmap, recorder, Bitmap.CompressFormat.JPEG, false);
        ImageLoader.saveBitmap(file, bitmap, recorder, Bitmap.CompressFormat.JPEG, false);
        // With overwrite on, the same file is saved again. A null bitmap fails and leaves no file
        // behind, giving the sequence saved, save error, saved, save error.
        ImageLoader.saveBitmap(file, bitmap, recorder, Bitmap.CompressFormat.JPEG, true);
        ImageLoader.saveBitmap(new File(app().getCacheDir(), "none.jpeg"), null, recorder, Bitmap.CompressFormat.JPEG, true);

        waitFor("four answers", () -> recorder.calls.size() == 4);
        assertEquals("[saved, save error, saved, save error]", recorder.calls.toString());
        assertTrue(file.length() > 0);
        assertTrue(!new File(app().getCacheDir(), "none.jpeg").exists());
    }
}
