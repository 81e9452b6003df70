// The start, for the README's start command: runs the app in Robolectric as its host would, against
// the XMMS2 stand-in and the local-server stand-in, prints what the screen shows and saves
// target/start.png. Not a test (mvn test skips it); it only waits for the playlist.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

import javax.imageio.ImageIO;

import localserver.LocalServerStandIn;
import org.cyrovio.eclipser.xmmsclient.R;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClientService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import xmms2.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        File music = new File("target/start-music");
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

        StandInServer server = new StandInServer(0, music);
        server.start();
        for (File song : songs) server.add(song.toURI().toString());

        Application application = RuntimeEnvironment.getApplication();
        LocalServerStandIn.install(application, server.getPort());
        // The host's part: the service is created and its binder answers the app's binds.
        XmmsClientService service = Robolectric.buildService(XmmsClientService.class).create().get();
        Intent bind = new Intent(application, XmmsClientService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, XmmsClientService.class), service.onBind(bind));

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(main, launch).setup().get();
        idle(500);

        ListView servers = list(activity, R.id.connect);
        String local = activity.getString(R.string.local_server);
        for (int i = 0; i < servers.getAdapter().getCount(); i++) {
            View row = servers.getAdapter().getView(i, null, servers);
            if (local.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                servers.performItemClick(row, i, servers.getAdapter().getItemId(i));
            }
        }

        ListView playlist = list(activity, R.id.playlist);
        for (long end = System.currentTimeMillis() + 20000;
                playlist.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; ) {
            idle(50);
        }
        // Lets the song infos that follow the entries arrive.
        idle(2000);

        System.out.println("== Servers");
        print(servers, R.id.title, 0);
        System.out.println("== Playlist (artist | title)");
        print(playlist, R.id.artist, R.id.title);
        System.out.println("== Playback controls");
        printTexts(activity.getSupportFragmentManager().findFragmentById(R.id.playback).getView());

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screenshot = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + screenshot.getAbsolutePath());
        server.close();
    }

    private static void idle(long milliseconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + milliseconds; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(FragmentActivity activity, int fragment) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(fragment)).getListView();
    }

    private static void print(ListView list, int first, int second) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String text = ((TextView) row.findViewById(first)).getText().toString();
            if (second != 0) text += " | " + ((TextView) row.findViewById(second)).getText();
            System.out.println("  " + text);
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * A short silent WAV (8 kHz, 8 bit, mono), with a LIST/INFO chunk of IART and INAM when given.
     */
    private static File wav(File file, String artist, String title, int milliseconds) throws IOException {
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
