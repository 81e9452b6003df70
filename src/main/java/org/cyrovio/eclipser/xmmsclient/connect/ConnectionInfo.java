package org.cyrovio.eclipser.xmmsclient.connect;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.net.URI;

import org.cyrovio.eclipser.client.ClientStatusListener;

/**
 * A saved server: one row of the database, identified by its generated id.
 */
@DatabaseTable
public class ConnectionInfo implements Serializable {

	/**
	 * Set by the database on insert and used as the row's key.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String title;

	// ORMLite has no column type for URI, so it is stored serialized.
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private URI uri;

	/**
	 * ORMLite needs a no-argument constructor to build rows.
	 */
	public ConnectionInfo() {
	}

	public ConnectionInfo(String title, long id, URI uri) {
		this.title = title;
		// The column is an int. An id above Integer.MAX_VALUE would wrap.
		this.id = (int) id;
		this.uri = uri;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	/**
	 * Subclasses may override this. LocalNotAvailable returns null, so callers must allow for no
	 * Connector.
	 */
	Connector connect(ClientStatusListener clientStatusListener) {
		Connector connector = new Connector(clientStatusListener);
		connector.connect(uri);
		return connector;
	}
}
