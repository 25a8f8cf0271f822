package in.gartatix.keertan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.ViewFlipper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.gartatix.comm.CApp2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithItsScreenAndFooter() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof CApp2);
        assertTrue(activity.findViewById(R.id.vf) instanceof ViewFlipper);
        assertTrue(activity.findViewById(R.id.btn_menu) instanceof FloatingActionButton);
        assertTrue(activity.findViewById(R.id.btn_menu_fav_page) instanceof FloatingActionButton);
        ListView list = activity.findViewById(R.id.lvChannels);
        // The activity's channelList field is the same ListView as R.id.lvChannels.
        assertSame(list, activity.channelList);
        assertEquals(1, list.getFooterViewsCount());
        for (int id : new int[]{R.id.rbg_autostop, R.id.cus_sortbar, R.id.rbg_sort, R.id.sw_lang,
                R.id.check_channels_now, R.id.fav_timer_btn, R.id.ll_advanced_settings}) {
            assertNotNull(activity.findViewById(id));
        }
        android.webkit.WebView page = activity.popupPanel.getContentView().findViewById(R.id.wvMain);
        // The popup's WebView has already loaded the asset before any page is opened.
        assertEquals("file:///android_asset/html/index.html", org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl());
        try (java.util.Scanner html = new java.util.Scanner(activity.getAssets().open("html/index.html"))) {
            // The \A delimiter makes next() return the whole file as one token.
            assertTrue(html.useDelimiter("\\A").next().contains("function insertAJAX(html)"));
        }
    }
}
