/*
 * Backs the connection list with an in-memory copy: the local-server entry first, then every row
 * of the ConnectionInfo table. The copy is rebuilt on construction and on each
 * notifyDataSetChanged. Callers therefore change the database and then call notifyDataSetChanged
 * to show the result.
 */
package org.cyrovio.eclipser.xmmsclient.connect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.cyrovio.eclipser.xmmsclient.R;

class ConnectionAdapter extends BaseAdapter {

	private static class ViewHolder {
		public TextView title;
	}

	private final List<ConnectionInfo> connectionInfos = new ArrayList<ConnectionInfo>();

	private final Context context;
	private final LayoutInflater inflater;

	private Dao<ConnectionInfo, Integer> dao;

	public ConnectionAdapter(Context context, DatabaseHelper helper) {
		// Only the application context is kept, for building the local entry; the inflater is
		// built from the given context.
		this.context = context.getApplicationContext();
		inflater = LayoutInflater.from(context);

		try {
			dao = helper.getConnectionInfoDao();
			populate(this.context);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing first keeps repeated calls from duplicating rows. If queryForAll throws, the local
	 * entry has already been added and stays as the only row.
	 */
	private void populate(Context context) throws SQLException {
		connectionInfos.clear();

		LocalConnectionInfo localConnectionInfo = LocalConnectionInfo.getLocalConnectionInfo(context);
		if (localConnectionInfo != null) {
			connectionInfos.add(localConnectionInfo);
		}

		connectionInfos.addAll(dao.queryForAll());
	}

	@Override
	public int getCount() {
		return connectionInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return connectionInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from ConnectionInfo, and the fragment's context menu uses it to look the
		// row up.
		return connectionInfos.get(position).getId();
	}

	@Override
	public void notifyDataSetChanged() {
		// Reloads before notifying so that views bind to the fresh list; a failed reload is only
		// logged.
		try {
			populate(context);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Rows are recycled. A newly inflated view keeps its ViewHolder in the tag, so later binds
		// skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.connect_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ConnectionInfo info = (ConnectionInfo) getItem(position);

		holder.title.setText(info.getTitle());

		return convertView;
	}
}
