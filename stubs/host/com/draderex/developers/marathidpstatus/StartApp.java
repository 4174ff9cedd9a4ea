// The host's part of starting the app here, where Robolectric stands in for a device: it starts the
// status service stand-in, builds MainActivity through Robolectric, lets the main looper run until
// the first tabs have loaded, and prints what the screen shows. Run: mvn -q test -Dtest=StartApp
package com.draderex.developers.marathidpstatus;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import statusservice.StatusServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StatusServer.start(StatusServer.PORT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentPagerItemAdapter tabs = (FragmentPagerItemAdapter) activity.viewPager.getAdapter();
        TrendingFragment trending = (TrendingFragment) tabs.getPage(0);
        for (int i = 0; i < 100 && trending.items.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < tabs.getCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + tabs.getPageTitle(i)
                    + (i == activity.viewPager.getCurrentItem() ? " (shown)" : ""));
        }
        StringBuilder buttons = new StringBuilder();
        collectButtons(tabs.getPage(2).getView(), buttons);
        System.out.println("Categories:" + buttons);
        System.out.println("Trending text (" + trending.catNameView.getText() + "):");
        RecyclerView list = trending.recyclerView;
        for (int i = 0; i < Math.min(5, list.getChildCount()); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }

    private static void collectButtons(View view, StringBuilder out) {
        if (view instanceof Button) {
            out.append(" [").append(((Button) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
