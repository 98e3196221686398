/*
 * Stand-in for the cat library's HTTPClient, which no registry serves:
 * only the members this app calls, over HttpURLConnection.
 */
package cat.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HTTPClient {

	private static final Map<String, String> defaultRequestProperties = new HashMap<String, String>();

	private HttpURLConnection connection;

	public static synchronized void setDefaultRequestProperty(String key, String value) {
		defaultRequestProperties.put(key, value);
	}

	public void setRequest(String url) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		synchronized (HTTPClient.class) {
			for (Map.Entry<String, String> e : defaultRequestProperties.entrySet())
				connection.setRequestProperty(e.getKey(), e.getValue());
		}
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public void connect() throws IOException {
		connection.connect();
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public byte[] getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; )
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	public void close() {
		if (connection != null)
			connection.disconnect();
	}
}
