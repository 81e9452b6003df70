// The host's part, for the start and the tests: what Android and the user's machine do for the app in
// Robolectric. It writes a music folder, starts the XMMS2 stand-in on it, creates the real
// XmmsClientService and answers the app's binds with its binder, launches the launcher activity and
// runs the main looper while the app waits for the network.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClientService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import xmms2.StandInServer;

public class Host {

    /**
     * Four short WAV files, in playlist order: two tagged "The Larks", one untagged, and one tagged
     * "Nightjar" in the sub-folder Album beside a cover.jpg.
     */
    public static File[] music(File music) throws IOException {
        File album = new File(music, "Album");
        album.mkdirs();
        File[] songs = {
                wav(new File(music, "01 Morning.wav"), "The Larks", "Morning", 3000),
                wav(new File(music, "02 Noon.wav"), "The Larks", "Noon", 2000),
                wav(new File(music, "03 untagged.wav"), null, null, 1000),
                wav(new File(album, "04 Evening.wav"), "Nightjar", "Evening", 4000),
        };
        BufferedImage cover = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = cover.createGraphics();
        graphics.setColor(new Color(0x3f51b5));
        graphics.fillRect(0, 0, 64, 64);
        graphics.setColor(Color.ORANGE);
        graphics.fillOval(16, 16, 32, 32);
        graphics.dispose();
        ImageIO.write(cover, "jpg", new File(album, "cover.jpg"));
        return songs;
    }

    /**
     * The XMMS2 stand-in on the folder, with the songs in its Default playlist.
     */
    public static StandInServer server(File music, File... songs) throws IOException {
        StandInServer server = new StandInServer(0, music);
        server.start();
        for (File song : songs) server.add(song.toURI().toString());
        return server;
    }

    /**
     * Creates the real service and answers the app's binds with its binder, as Android does.
     */
    public static XmmsClientService service() {
        Application application = RuntimeEnvironment.getApplication();
        XmmsClientService service = Robolectric.buildService(XmmsClientService.class).create().get();
        Intent bind = new Intent(application, XmmsClientService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, XmmsClientService.class), service.onBind(bind));
        return service;
    }

    /**
     * Starts the activity of the app's launcher intent.
     */
    public static FragmentActivity launch() throws ClassNotFoundException {
        // A new process holds no database helper from an earlier launch.
        OpenHelperManager.setHelper(null);
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(main, launch).setup().get();
        idle(300);
        return activity;
    }

    public static void idle(long milliseconds) {
        until(() -> false, milliseconds);
    }

    /**
     * Runs the main looper until the condition holds or the time is up; tells which.
     */
    public static boolean until(BooleanSupplier condition, long milliseconds) {
        for (long end = System.currentTimeMillis() + milliseconds; System.currentTimeMillis() < end; ) {
            // The looper's clock moves with real time, so what the app posts with a delay runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public static ListView list(FragmentActivity activity, int fragment) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(fragment)).getListView();
    }

    /**
     * A short silent WAV (8 kHz, 8 bit, mono), with a LIST/INFO chunk of IART and INAM when given.
     */
    public static File wav(File file, String artist, String title, int milliseconds) throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        if (artist != null) {
            info.write("INFO".getBytes(StandardCharsets.US_ASCII));
            chunk(info, "IART", (artist + "\0").getBytes(StandardCharsets.UTF_8));
            chunk(info, "INAM", (title + "\0").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer format = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        format.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        chunk(body, "fmt ", format.array());
        if (info.size() > 0) chunk(body, "LIST", info.toByteArray());
        byte[] samples = new byte[8 * milliseconds];
        java.util.Arrays.fill(samples, (byte) 128);
        chunk(body, "data", samples);
        try (OutputStream out = new FileOutputStream(file)) {
            chunk(out, "RIFF", body.toByteArray());
        }
        return file;
    }

    private static void chunk(OutputStream out, String id, byte[] data) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
        out.write(data);
        if (data.length % 2 == 1) out.write(0);
    }
}
