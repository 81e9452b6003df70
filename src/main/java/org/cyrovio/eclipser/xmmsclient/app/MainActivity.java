package org.cyrovio.eclipser.xmmsclient.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;

import org.cyrovio.eclipser.xmmsclient.R;

/**
 * The start screen: the server list, the active playlist and the playback controls.
 */
public class MainActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ConnectFragment shows this progress while a connection attempt runs.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// requestWindowFeature must come before setContentView, or Android throws.
		setContentView(R.layout.main);
		// Hidden until a connection attempt starts.
		setSupportProgressBarIndeterminateVisibility(false);
	}
}
