/*
 * Builds the HTTP connections used by the AppAuth library, refusing any URL that is not https and
 * applying fixed timeouts. Callers share INSTANCE, since the constructor is private.
 */
package network;

import net.openid.appauth.Preconditions;
import net.openid.appauth.connectivity.ConnectionBuilder;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public final class HttpConnectionFactory implements ConnectionBuilder {
	/**
	 * Connecting may take up to 15,000 ms, and each read may wait up to 10,000 ms.
	 */
	private static final int CONNECT_TIMEOUT_MS =
			(int) TimeUnit.SECONDS.toMillis(15);
	private static final int READ_TIMEOUT_MS =
			(int) TimeUnit.SECONDS.toMillis(10);

	public static final HttpConnectionFactory INSTANCE = new HttpConnectionFactory();

	private HttpConnectionFactory() {
	}

	@Override
	public HttpURLConnection openConnection(Uri url) throws IOException {
		Preconditions.checkNotNull(url, "url must not be null");
		Preconditions.checkArgument("https".equals(url.getScheme()), "only https connections are permitted");
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
		conn.setReadTimeout(READ_TIMEOUT_MS);
		// Redirects are returned to the caller, not followed, so a request can't leave the https
		// URL checked above.
		conn.setInstanceFollowRedirects(false);
		return conn;
	}
}
