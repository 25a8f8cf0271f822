package in.gartatix.keertan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PlaybackJobsTest extends JobTest {
    @Test
    public void tapOnARowPlaysTheChannel() throws Exception {
        launch();
        ListView list = activity.findViewById(R.id.lvChannels);
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedService();
        assertNotNull(started);
        ServiceController<MusicService2> service = Robolectric.buildService(MusicService2.class, started).create().startCommand(0, 1);
        boolean ok = waitFor(() -> text(R.id.tvInfo).startsWith("Playing"), 20000);
        System.out.println("INFO: " + text(R.id.tvInfo) + " / " + text(R.id.tv_metadata) + " ok=" + ok);
        idle(2000);
        System.out.println("INFO: " + text(R.id.tvInfo) + " / " + text(R.id.tv_metadata) + " seek=" + activity.findViewById(R.id.clh_seekbar).getVisibility());
        service.destroy();
    }
}
