/*
 * Drives PlaybackFragment against a StandInServer reached through BrowserActivityTest.connect.
 * Play, seek, next, previous and stop are each checked through the title, the play/pause label,
 * the seek bar and the cover. Songs follow the order Morning, Noon, the untagged file shown by its
 * file name, and Evening. The cover check passes on Evening with a bitmap and shows the no_cover
 * placeholder on Morning and on the untagged file. The test ends by showing that BusyHandler's
 * count drives the action bar's progress circle.
 */
package org.cyrovio.eclipser.xmmsclient.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.cyrovio.eclipser.client.commands.AbstractListener;
import org.cyrovio.eclipser.xmmsclient.R;
import org.cyrovio.eclipser.xmmsclient.browser.BrowserActivityTest;
import org.cyrovio.eclipser.xmmsclient.clientservice.BusyHandler;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.Host;
import xmms2.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private View view;

    @After
    public void close() {
        server.close();
    }

    private boolean shows(int id, String text) {
        // The view is looked up afresh on each check until the text matches or 5 seconds pass.
        return Host.until(() -> text.equals(((TextView) view.findViewById(id)).getText().toString()), 5000);
    }

    private void tap(int button, String title) {
        view.findViewById(button).performClick();
        // The expected title is the assertion message, so a failure names the step.
        assertTrue(title, shows(R.id.title, title));
    }

    private static boolean placeholder(ImageView cover) {
        // True when the drawable was created from R.drawable.no_cover.
        return shadowOf(cover.getDrawable()).getCreatedFromResId() == R.drawable.no_cover;
    }

    @Test
    public void controlsPlayAndShowTheCurrentSong() throws Exception {
        server = Host.server(folder.getRoot(), Host.music(folder.getRoot()));
        FragmentActivity main = BrowserActivityTest.connect(server);
        view = main.getSupportFragmentManager().findFragmentById(R.id.playback).getView();
        SeekBar seek = (SeekBar) view.findViewById(R.id.seek);
        ImageView cover = (ImageView) view.findViewById(R.id.cover);
        tap(R.id.play_pause, "Morning");
        assertTrue(shows(R.id.play_pause, "Pause"));
        // Progress past 1500 shows playback advancing before the seek.
        assertTrue(Host.until(() -> seek.getProgress() > 1500, 5000));
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // Start and stop tracking around setProgress act as a drag to 500; progress then falls
        // between 500 and 1500, lower than before, so the seek reached the server.
        drag.onStartTrackingTouch(seek);
        seek.setProgress(500);
        drag.onStopTrackingTouch(seek);
        assertTrue(Host.until(() -> seek.getProgress() > 500 && seek.getProgress() < 1500, 5000));
        assertTrue(placeholder(cover));
        tap(R.id.next, "Noon");
        // A song without tags is titled by its file name.
        tap(R.id.next, "03 untagged.wav");
        tap(R.id.next, "Evening");
        assertTrue(Host.until(() -> cover.getDrawable() instanceof BitmapDrawable, 5000));
        // The bar's maximum follows the current song: 4000 for Evening.
        assertEquals(4000, seek.getMax());
        tap(R.id.previous, "03 untagged.wav");
        assertTrue(Host.until(() -> placeholder(cover), 5000));
        view.findViewById(R.id.stop).performClick();
        assertTrue(shows(R.id.play_pause, "Play"));
        assertTrue(Host.until(() -> seek.getProgress() == 0, 5000));

        View progress = main.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
        // The circle must be hidden first, so that showing it below is due to the gettingBusy
        // call.
        assertTrue(Host.until(() -> !progress.isShown(), 5000));
        AbstractListener<Void> done = BusyHandler.getInstance().gettingBusy();
        assertTrue(Host.until(progress::isShown, 5000));
        // Lowers the count back to zero, which hides the circle and leaves the shared BusyHandler
        // at zero.
        done.handleResponse(null);
        assertTrue(Host.until(() -> !progress.isShown(), 5000));
    }
}
