/*
 * Multiple selection mode over the playlist rows, started by a long click with that row checked.
 * The constructor saves the list's current click listeners; onCreateActionMode switches the list
 * to multiple choice and installs this object as both listeners, and onDestroyActionMode undoes
 * both, so the object must be built before the mode starts and the two calls must pair up. The
 * mode title shows the checked count, and delete sends the checked positions to the client.
 */
package org.cyrovio.eclipser.xmmsclient.playlist;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.cyrovio.eclipser.xmmsclient.R;
import org.cyrovio.eclipser.xmmsclient.clientservice.XmmsClient;

class PlaylistItemEditMode implements ActionMode.Callback, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private final ListView listView;
    private final ActionModeListener actionModeListener;
    private final XmmsClient client;
    private final Resources resources;
    private ActionMode mode;
    private final int startItemPosition;
    private final AdapterView.OnItemClickListener onItemClickListener;
    private final AdapterView.OnItemLongClickListener onItemLongClickListener;

    public PlaylistItemEditMode(ListView listView,
            ActionModeListener actionModeListener, XmmsClient client,
            Resources resources, int startItemPosition) {
        this.listView = listView;
        this.actionModeListener = actionModeListener;
        this.client = client;
        this.resources = resources;
        this.startItemPosition = startItemPosition;
        this.onItemClickListener = listView.getOnItemClickListener();
        this.onItemLongClickListener = listView.getOnItemLongClickListener();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	// Checks left from an earlier selection are cleared before choice mode is switched on.
	listView.clearChoices();
	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	actionModeListener.setActionModeActive(mode, true);
	MenuInflater menuInflater = mode.getMenuInflater();
	menuInflater.inflate(R.menu.playlist_item_edit, menu);
	listView.setOnItemClickListener(this);
	listView.setOnItemLongClickListener(this);
	// mode is stored before the first toggle because updateCheckedItemCount writes the title
	// through it.
	this.mode = mode;

	toggleItemChecked(startItemPosition);
	return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	if (item.getItemId() == R.id.delete) {
	    SparseBooleanArray positions = listView
		    .getCheckedItemPositions();
	    List<Long> items = new ArrayList<Long>();
	    for (int i = 0; i < positions.size(); i++) {
		if (positions.valueAt(i)) {
		    // Keys come out of the SparseBooleanArray in ascending order and inserting each at the
		    // front reverses them, so checked rows 2, 5 and 7 become [7, 5, 2]; unchecked entries
		    // are skipped.
		    items.add(0, Long.valueOf(positions.keyAt(i)));
		}
	    }
	    client.getPlaylist().remove(items);
	    listView.clearChoices();
	    // After a delete nothing is checked, so the title is reset to a count of zero.
	    mode.setTitle(resources
		    .getQuantityString(R.plurals.selected_count, 0, 0));
	}

	return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
	actionModeListener.setActionModeActive(mode, false);

	listView.clearChoices();
	listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	// Removing the checked state of the list view items does not refresh the
	// current list of items, so the rows, shown and recycled, are dropped and made
	// anew while keeping the scroll position. Setting the adapter again would wrap
	// DragSortListView's adapter wrapper in another one, which collapses a row.
	View firstChild = listView.getChildAt(0);
	// The scroll position is captured while the rows are still there.
	int top = firstChild != null ? firstChild.getTop() : 0;
	int pos = listView.getFirstVisiblePosition();
	listView.reclaimViews(new ArrayList<View>());
	listView.setSelectionFromTop(pos, top);

	// Puts back the listeners saved in the constructor, so long clicks again reach the fragment.
	listView.setOnItemClickListener(onItemClickListener);
	listView.setOnItemLongClickListener(onItemLongClickListener);
    }

    @Override
    public void onItemClick(AdapterView<?> innerAdapter, View view, int i,
	    long l) {
	// In multiple choice mode the list toggles the clicked row before calling this listener, so
	// only the title needs updating.
	updateCheckedItemCount();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> innerAdapter, View view,
	    int position, long id) {
	// Long clicks toggle explicitly, since the list does not check rows for them.
	toggleItemChecked(position);
	return true;
    }

    private void toggleItemChecked(int position) {
	listView.setItemChecked(position, !listView.isItemChecked(position));
        updateCheckedItemCount();
    }

    @SuppressLint("NewApi")
    private void updateCheckedItemCount() {
        int count = 0;
        // getCheckedItemCount() is only available from honeycomb on
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    count = listView.getCheckedItemCount();
	} else {
            // The array can hold false entries for rows that were unchecked, so only true values
            // count; for example {2: true, 4: false, 5: true} gives 2.
            SparseBooleanArray positions = listView
                    .getCheckedItemPositions();
            for (int i = 0; i < positions.size(); i++) {
                if (positions.valueAt(i)) {
                    count++;
                }
            }
	}

        mode.setTitle(resources.getQuantityString(R.plurals.selected_count,
                count, count));
    }
}
