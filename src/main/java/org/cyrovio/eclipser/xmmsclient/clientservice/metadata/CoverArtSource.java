package org.cyrovio.eclipser.xmmsclient.clientservice.metadata;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.cyrovio.eclipser.client.commands.AbstractListener;
import org.cyrovio.eclipser.client.commands.Bindata;
import org.cyrovio.eclipser.xmmsclient.clientservice.ServerCommander;

/**
 * Gives cover images as files in the cache folder, named by their hash, fetching each from the
 * server's bindata once. The oldest files go when the folder holds more than maxBytes.
 */
public class CoverArtSource {

	private final File folder;
	private final ServerCommander commander;
	private final int maxBytes;

	public CoverArtSource(Context context, ServerCommander commander, int maxBytes) {
		// Lives under the cache folder, so Android may clear it when storage runs low.
		folder = new File(context.getCacheDir(), "covers");
		this.commander = commander;
		this.maxBytes = maxBytes;
	}

	/**
	 * The receiver is called at once for a hash already in the folder, else on the client's thread
	 * once the image is saved; not at all if it can't be had.
	 */
	public void getCoverArt(String hash, final CoverArtReceiver receiver) {
		final File file = new File(folder, hash);
		// A file by this name exists only after a complete write and rename.
		if (file.exists()) {
			receiver.artAvailable(file.getAbsolutePath());
			return;
		}

		commander.execute(Bindata.retrieve(hash), new AbstractListener<byte[]>() {
			@Override
			public void handleResponse(byte[] data) {
				// Written under another name first, so a file found by its hash is always whole.
				File part = new File(folder, file.getName() + ".part");
				try {
					// The folder may have gone with the cache since the last save.
					folder.mkdirs();
					OutputStream out = new FileOutputStream(part);
					try {
						out.write(data);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					Log.e("playground", "cover not saved", e);
					return;
				}
				part.renameTo(file);
				// Trimmed after the rename, so the new file counts toward the total and is spared.
				trim(file);
				receiver.artAvailable(file.getAbsolutePath());
			}

			@Override
			public void handleError(org.cyrovio.eclipser.client.protocol.types.Error error) {
				super.handleError(error);
				Log.e("playground", error.reason);
			}
		});
	}

	/**
	 * Deletes the oldest files, but not the one just saved, while the folder holds more than
	 * maxBytes.
	 */
	private void trim(File keep) {
		File[] files = folder.listFiles();
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		// Oldest first. The long difference is compared by its sign rather than cast to int, which
		// could overflow.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				long difference = a.lastModified() - b.lastModified();
				return difference < 0 ? -1 : difference > 0 ? 1 : 0;
			}
		});
		// Stops as soon as the total fits. With maxBytes 100 and files of 60 (oldest), 50 and 40
		// (keep), only the 60 goes, leaving 90. If keep alone is over maxBytes, every other file
		// goes and keep stays.
		for (int i = 0; i < files.length && total > maxBytes; i++) {
			if (!files[i].equals(keep)) {
				total -= files[i].length();
				files[i].delete();
			}
		}
	}
}
