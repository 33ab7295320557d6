/*
 * Starts OpenID discovery for the login task's site by fetching the discovery document for the
 * issuer at the site URL plus /OAuth/. The result goes to an OAuthResultCallback.
 */
package app.profiles;

import android.net.Uri;

import net.openid.appauth.AuthorizationServiceConfiguration;

class OAuthLaunchTask implements Runnable {
    final OAuthLoginTask loginTask;

    OAuthLaunchTask(OAuthLoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void run() {
        AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse(this.loginTask.url + "/OAuth/"),
                new OAuthResultCallback(this)
        );
    }
}
