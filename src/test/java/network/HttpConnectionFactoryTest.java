/*
 * Checks that the shared connection factory refuses plain http, and sets the asserted connect and
 * read timeouts and no redirect following on https connections.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import java.net.HttpURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionFactoryTest {

    @Test
    public void opensOnlyHttpsWithTimeoutsAndNoRedirects() throws Exception {
        HttpConnectionFactory factory = HttpConnectionFactory.INSTANCE;
        // A plain-http URI is refused with IllegalArgumentException, before any connection object
        // is returned.
        assertThrows(IllegalArgumentException.class, () -> factory.openConnection(Uri.parse("http://localhost/")));
        // Opening a connection object does not connect, so localhost needs no server here.
        HttpURLConnection connection = factory.openConnection(Uri.parse("https://localhost/"));
        assertEquals(15000, connection.getConnectTimeout());
        assertEquals(10000, connection.getReadTimeout());
        // Redirects are not followed, so a redirect response comes back to the caller instead of
        // being chased.
        assertFalse(connection.getInstanceFollowRedirects());
    }
}
