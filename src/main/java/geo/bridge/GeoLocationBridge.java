/*
 * Lets a web page request location permissions and ask the user to switch on location settings.
 * Each JavaScript call passes executeDeferred a task that holds the request id, and the task's
 * listeners answer later through sendResult. The constructor registers the bridge as the
 * activity's result listener. When a settings-resolution dialog returns, onResultOk or
 * onResultCanceled answers the request stored in lastRequestId.
 */
package geo.bridge;

import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.ActivityResultListener;

import com.shopmetrics.mobiaudit.MobiAudit;

import bridge.BridgeBase;
import bridge.BridgeContext;

public class GeoLocationBridge extends BridgeBase implements ActivityResultListener {

	final AppCompatActivity activity;
	/**
	 * Id of the request whose settings-resolution dialog is showing. It stays null until the
	 * failure listener starts a resolution, so activity results that arrive before then answer
	 * nothing.
	 */
	Integer lastRequestId;

	public GeoLocationBridge(BridgeContext context, AppCompatActivity activity) {
		super(context);
		this.activity = activity;
		((MobiAudit) activity).setActivityResultListener(this);
	}

	@JavascriptInterface
	public void requestGeoLocationPermissions(final int requestId) {
		executeDeferred(requestId, new PermissionRequestTask(this, requestId));
	}

	@JavascriptInterface
	public void requestLocationServices(final int requestId) {
		requestLocationServices(requestId, null);
	}

	@JavascriptInterface
	public void requestLocationServices(final int requestId, String unused) {
		executeDeferred(requestId, new LocationSettingsTask(this, requestId));
	}

	/**
	 * Both the rationale path and the denied path of the permission request answer through here.
	 */
	final void denyRequest(int requestId) {
		sendResult(requestId, new PermissionDeniedError(), null);
	}

	@Override
	public void onResultOk() {
		if (lastRequestId != null) {
			sendResult(lastRequestId, null, null);
		}
	}

	@Override
	public void onResultCanceled() {
		if (lastRequestId != null) {
			sendResult(lastRequestId, new UserCanceledError(), null);
		}
	}

	@Override
	public String getName() {
		return "GeoLocationBridgeApi";
	}

	@Override
	public String getVersion() {
		return "1.0.1";
	}

	@Override
	public int getVersionCode() {
		return 10001;
	}
}
