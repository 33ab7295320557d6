/*
 * Receives the discovered OpenID configuration and launches the browser sign-in. On failure it
 * reports the exception to the bridge under the login task's request id and stops. On success it
 * stores a new AuthState, the bridge and the request id in AppSession's shared state. It then
 * builds an authorization-code request and starts its intent from the bridge's activity for a
 * result.
 */
package app.profiles;

import android.content.Intent;
import android.net.Uri;

import com.shopmetrics.mobiaudit.AppSession;

import java.util.HashMap;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

class OAuthResultCallback implements AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
    final OAuthLaunchTask launchTask;

    OAuthResultCallback(OAuthLaunchTask launchTask) {
        this.launchTask = launchTask;
    }

    @Override
    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration configuration, AuthorizationException ex) {
        // A failed discovery ends here: the caller hears about it through sendResult, and no
        // sign-in screen opens.
        if (configuration == null && ex != null) {
            this.launchTask.loginTask.bridge.sendResult(this.launchTask.loginTask.requestId, ex, null);
            return;
        }

        AuthState authState = new AuthState(configuration);
        AppSession.getInstance().getSharedState().put("RUNNING_AUTH_PROCESS", authState);
        // The activity completes the sign-in through the bridge and answers requestId.
        AppSession.getInstance().getSharedState().put("RUNNING_AUTH_BRIDGE", this.launchTask.loginTask.bridge);
        AppSession.getInstance().getSharedState().put("RUNNING_AUTH_CALLBACK", this.launchTask.loginTask.requestId);

        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                configuration,
                "RM.Mobile.Application",
                "code",
                Uri.parse("ch.smartconcept.smartjob://oauthlogin")
        );

        // offline_access asks the server for a refresh token alongside the other two scopes.
        builder.setScopes("openid", "RM.API", "offline_access");

        HashMap<String, String> params = new HashMap<String, String>();
        // Sends the site URL to the authorization endpoint as an extra request parameter.
        params.put("siteUrl", this.launchTask.loginTask.url);
        builder.setAdditionalParameters(params);

        AuthorizationRequest request = builder.build();
        AuthorizationService authService = new AuthorizationService(AppSession.getContext());
        Intent authIntent = authService.getAuthorizationRequestIntent(request);
        // The intent is complete, so the service's browser connection is released.
        authService.dispose();

        this.launchTask.loginTask.bridge.activity.startActivityForResult(authIntent, 3333);
    }
}
