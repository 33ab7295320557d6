package api;

import android.net.Uri;
import android.util.Base64;

import com.shopmetrics.mobiaudit.dao.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import network.HttpConnectionFactory;

/**
 * The profile's calls to its server, signed in with the profile's username and password. Each
 * returns the server's answer as text, a failure's text included, or null when the server can't
 * be reached.
 */
public class ProfileApi {

    public static String fetchInbox(Profile profile) {
        return request(profile, "/api/inbox", null);
    }

    public static String unregisterDevice(Profile profile) {
        return request(profile, "/api/device/unregister", "");
    }

    /** Sends the surveys, as JSON, to be taken off the profile's inbox. */
    public static String submitSurveys(Profile profile, String surveysJson) {
        return request(profile, "/api/surveys", "surveys=" + URLEncoder.encode(surveysJson, StandardCharsets.UTF_8));
    }

    /** A GET without a form, else a POST of it. */
    static String request(Profile profile, String path, String form) {
        try {
            HttpURLConnection connection = HttpConnectionFactory.INSTANCE.openConnection(Uri.parse(profile.getUrl().replaceAll("/+$", "") + path));
            String credentials = profile.getUsername() + ":" + profile.getPassword();
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            if (form != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (InputStream body = in) {
                return new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
