/*
 * Checks the site URL, then posts an OAuthLaunchTask to the main thread and returns null at once.
 * A blank URL throws MissingFieldsException; otherwise the outcome reaches the caller later under
 * requestId.
 */
package app.profiles;

import bridge.ApiCall;

class OAuthLoginTask extends ApiCall {
    final ProfilesBridge bridge;
    final String url;
    final int requestId;

    OAuthLoginTask(ProfilesBridge bridge, String url, int callbackId) {
        this.bridge = bridge;
        this.url = url;
        this.requestId = callbackId;
    }

    @Override
    public String call() {
        if (this.bridge.isBlank(url)) {
            throw new MissingFieldsException();
        }

        this.bridge.runOnMainThread(new OAuthLaunchTask(this));

        return null;
    }
}
