// The start, for the README's start command: runs the app in Robolectric as its host would, against
// the XMMS2 stand-in and the local-server stand-in, prints what the screen shows and saves
// target/start.png. Not a test (mvn test skips it); it only waits for the playlist.
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import localserver.LocalServerStandIn;
import org.cyrovio.eclipser.xmmsclient.R;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        StandInServer server = Host.server(music, Host.music(music));
        LocalServerStandIn.install(RuntimeEnvironment.getApplication(), server.getPort());
        Host.service();
        FragmentActivity activity = Host.launch();

        ListView servers = Host.list(activity, R.id.connect);
        String local = activity.getString(R.string.local_server);
        for (int i = 0; i < servers.getAdapter().getCount(); i++) {
            View row = servers.getAdapter().getView(i, null, servers);
            if (local.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                servers.performItemClick(row, i, servers.getAdapter().getItemId(i));
            }
        }

        ListView playlist = Host.list(activity, R.id.playlist);
        Host.until(() -> playlist.getAdapter().getCount() > 0, 20000);
        // Lets the song infos that follow the entries arrive.
        Host.idle(2000);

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
}
