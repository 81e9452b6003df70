/*
 * Shows the active playlist in a drag sort list and opens two action modes over it. The adapter is
 * made on attach, registered with the client when the service connects and unregistered when it
 * unbinds or disconnects. A long click starts item selection unless an action mode is already
 * open, the edit menu entry starts playlist editing, and drops and swipe removes update the
 * adapter first and then the server. As the ActionModeListener it records whether a mode is open
 * and toggles dragging for the tagged edit mode.
 */
package org.cyrovio.eclipser.xmmsclient.playlist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortListView;

import org.cyrovio.eclipser.xmmsclient.R;
import org.cyrovio.eclipser.xmmsclient.app.ServiceConnectionStatus;
import org.cyrovio.eclipser.xmmsclient.app.XmmsListFragment;

public class PlaylistFragment extends XmmsListFragment implements
	ActionModeListener {
    private ActionMode actionMode;
    private PlaylistAdapter playlistAdapter;
    private boolean actionModeActive = false;

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	playlistAdapter = new PlaylistAdapter(activity);
	setListAdapter(playlistAdapter);
    }

    @Override
    public void statusChanged(ServiceConnectionStatus status) {
	// Other statuses leave the adapter as it is.
	if (status == ServiceConnectionStatus.CONNECTED) {
	    playlistAdapter.register(getClient());
	} else if (status == ServiceConnectionStatus.UNBINDING
	        || status == ServiceConnectionStatus.DISCONNECTED) {
	    playlistAdapter.unregister();
	}
    }

    private void startPlaylistItemEditing(int startItemPosition) {
	// The mode is given the start position so the long-pressed row is checked as soon as the mode
	// opens.
	actionMode = getSherlockActivity().startActionMode(
	        new PlaylistItemEditMode(getListView(), this,
	                getClient(), getResources(), startItemPosition));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.playlist, container, false);
	DragSortListView listView = (DragSortListView)view.findViewById(android.R.id.list);
	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, View view,
		    int position, long id) {
		// The long click is reported as handled even while a mode is open, so it never falls
		// through to other handling.
		if (!actionModeActive) {
		    startPlaylistItemEditing(position);
		}
		return true;
	    }
	});
	listView.setDropListener(new DragSortListView.DropListener() {
	    @Override
	    public void drop(int from, int to) {
		// The adapter is changed first so the row shows in its new place at once; the client is
		// sent the same indices.
		playlistAdapter.move(from, to);
		getClient().getPlaylist().move(from, to);
	    }
	});
	listView.setRemoveListener(new DragSortListView.RemoveListener() {
	    @Override
	    public void remove(int which) {
		playlistAdapter.remove(which);
		getClient().getPlaylist().remove(which);
	    }
	});
	return view;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
	// The row position doubles as the song's position in the active playlist.
	getClient().changeSong(position);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the first visible row and its pixel offset saved in onSaveInstanceState;
            // for example row 12 with offset -30 puts row 12 thirty pixels above the top edge.
            int currentPos = savedInstanceState.getInt("current_pos", 0);
            int y = savedInstanceState.getInt("offset", 0);
            getListView().setSelectionFromTop(currentPos, y);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_pos", getListView().getFirstVisiblePosition());
        View v = getListView().getChildAt(0);
        // The offset is 0 when the list has no rows yet.
        outState.putInt("offset", (v == null) ? 0 : v.getTop());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	super.onCreateOptionsMenu(menu, inflater);
	inflater.inflate(R.menu.playlist_menu, menu);
	MenuItem item = menu.findItem(R.id.edit);
	item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	    @Override
	    public boolean onMenuItemClick(MenuItem item) {
		startPlaylistEditMode();
		return true;
	    }
	});
    }

    private void startPlaylistEditMode() {
	PlaylistEditMode callback = new PlaylistEditMode(
	        getSherlockActivity(), getSherlockActivity()
	                .getSupportFragmentManager(), this,
	        getClient());
	// Only the most recently started mode is kept in actionMode for disableActionMode.
	actionMode = getSherlockActivity().startActionMode(callback);
    }

    public void disableActionMode() {
	// Does nothing when no mode was started through this fragment.
	if (actionMode != null) {
	    actionMode.finish();
	    actionMode = null;
	    playlistAdapter.setEditMode(false);
	}
    }

    @Override
    public void setActionModeActive(ActionMode mode, boolean modeActive) {
	// The flag follows any mode, tagged or not, and blocks new item selection from long clicks
	// while it is set.
	actionModeActive = modeActive;
	// Drag handles and dragging are only toggled for modes that carry a
	// tag, which is only true for the edit mode of the playlist.
	if (mode.getTag() != null) {
	    playlistAdapter.setEditMode(modeActive);
	    DragSortListView dragSortListView = (DragSortListView) getListView();
	    dragSortListView.setDragEnabled(modeActive);
	}
    }
}
