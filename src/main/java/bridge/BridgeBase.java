package bridge;

import com.google.gson.JsonObject;

import json.JsonSerializer;

/**
 * Base of the page's JavaScript bridges. Calls arrive from the page off the main thread and run
 * on the thread they arrive on. Each answer reaches the page on the main thread as
 * {@code window.onBridgeResult(name, id, error, value)}, each event as
 * {@code window.onBridgeEvent(name, payload)}.
 */
public abstract class BridgeBase {

    private final BridgeContext context;

    public BridgeBase(BridgeContext context) {
        this.context = context;
    }

    /** The name the bridge is registered under in the page. */
    public abstract String getName();

    public abstract String getVersion();

    /** The code that matches the version, e.g. 10000 for "1.0.0". */
    public abstract int getVersionCode();

    public BridgeContext getContext() {
        return context;
    }

    /** Runs the call and answers the page with its result or its error. */
    public void execute(int callId, ApiCall call) {
        String value;
        try {
            value = call.call();
        } catch (Exception e) {
            sendResult(callId, e, null);
            return;
        }
        sendResult(callId, null, value);
    }

    /** Runs a call whose answer comes later; only a failure to start it answers at once. */
    public void executeDeferred(int callId, ApiCall call) {
        try {
            call.call();
        } catch (Exception e) {
            sendResult(callId, e, null);
        }
    }

    public void runOnMainThread(Runnable runnable) {
        context.post(runnable);
    }

    public void sendEvent(String name, String payload) {
        context.evaluate("window.onBridgeEvent && window.onBridgeEvent("
                + quote(name) + ", " + quote(payload) + ");");
    }

    public void sendResult(int callId, Exception error, String value) {
        String errorJson = "null";
        if (error != null) {
            JsonObject json = new JsonObject();
            json.addProperty("code", error instanceof ApiException
                    ? ((ApiException) error).getCode() : "ERROR_UNKNOWN");
            json.addProperty("message", error.getMessage());
            errorJson = json.toString();
        }
        context.evaluate("window.onBridgeResult && window.onBridgeResult(" + quote(getName())
                + ", " + callId + ", " + errorJson + ", " + quote(value) + ");");
    }

    private static String quote(String value) {
        return new JsonSerializer().toJson(value);
    }
}
