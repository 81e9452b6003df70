package org.cyrovio.eclipser.xmmsclient.playlist;

import com.actionbarsherlock.view.ActionMode;

/**
 * Used to enable/disable edit mode.
 */
public interface ActionModeListener {
    /**
     * Called to enable/disable multiple selection mode for playlist items.
     * <p>
     * This allows to keep the state of the multiple selection in sync with the
     * drag sort listview to prevent the list view from automatically
     * initializing drag mode on long clicks. Also, the call with the action
     * mode allows to distinguish if another action mode is currently active and
     * trying to turn off the drag mode might cause unintended side effects.
     * 
     * @param actionMode
     *            The action mode that is causing the call.
     * @param modeActive
     *            True to enable multiple selection, false to disable it.
     */
    public abstract void setActionModeActive(ActionMode actionMode,
	    boolean modeActive);
}
