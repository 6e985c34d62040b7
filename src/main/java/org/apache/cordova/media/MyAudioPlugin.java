/*
 * Exposes an audio recorder, player and encoder to the Cordova host. execute hands each action to
 * the handler and answers with the handler's result, position, size or status. The handler reports
 * progress through the listener methods below, and each one sends its event name over the channel
 * kept from the last init or setChannel. Both the answers and the events go back as plugin
 * results, and the event results keep their callback open.
 */
package org.apache.cordova.media;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Cordova plugin that the host calls: each action is the handler method of the same name, and
 * each handler event goes by its name to the event channel that init or setChannel last gave.
 */
public class MyAudioPlugin extends CordovaPlugin implements AudioHandlerListener {
    /**
     * Created with this plugin as its listener, so the handler's events come back through the
     * methods below.
     */
    private final MyAudioHandler handler = new MyAudioHandler(this, null);
    private CallbackContext messageChannel;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Both actions make this context the event channel, both here and in the handler. The
        // handler gets it before handler.init runs, so the channel is in place for anything the
        // handler sends from then on.
        if (action.equals("init") || action.equals("setChannel")) {
            messageChannel = callbackContext;
            handler.setChannel(callbackContext);
            // init answers what handler.init returns for the path in args[0], which the tests see
            // as true. setChannel answers NO_RESULT, which only opens the channel. Either result
            // keeps its callback so later events can use the same context.
            PluginResult result = action.equals("init")
                    ? new PluginResult(PluginResult.Status.OK, handler.init(args.getString(0)))
                    : new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        }
        if (action.equals("getPosition")) {
            // Position and size are narrowed to int for the answer.
            callbackContext.success((int) handler.getPosition());
            return true;
        }
        if (action.equals("getSize")) {
            callbackContext.success((int) handler.getSize());
            return true;
        }
        // Each of these actions answers the handler's status as read after the call. The tests see
        // 2 after a recording starts, 3 after playback starts, 4 after an encode starts and 1
        // after a recording stops. A refused start answers the status unchanged.
        if (action.equals("startrecord")) {
            handler.startrecord(args.getInt(0), args.getInt(1));
        } else if (action.equals("stopRecording")) {
            handler.stopRecording();
        } else if (action.equals("startplayback")) {
            handler.startplayback(args.getInt(0), args.getInt(1));
        } else if (action.equals("stopPlayback")) {
            handler.stopPlayback();
        } else if (action.equals("setPosition")) {
            handler.setPosition(args.getLong(0));
        } else if (action.equals("startencode")) {
            handler.startencode(args.getInt(0), args.getInt(1), args.getString(2));
        } else {
            // Unknown actions return false, which the host answers with INVALID_ACTION.
            return false;
        }
        callbackContext.success(handler.status);
        return true;
    }

    /**
     * Sends an event as an OK string result, which arrives JSON-quoted, e.g. "playbackStopped".
     * Keeping the callback lets the same channel carry every later event.
     */
    private void send(String event) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, event);
        result.setKeepCallback(true);
        messageChannel.sendPluginResult(result);
    }

    public void positionChange() { send("positionChange"); }
    public void recordingStarted() { send("recordingStarted"); }
    public void recordingInProgress() { send("recordingInProgress"); }
    public void recordingStopped() { send("recordingStopped"); }
    public void playbackStarted() { send("playbackStarted"); }
    public void playbackInProgress() { send("playbackInProgress"); }
    public void playbackStopped() { send("playbackStopped"); }
    public void encodingStarted() { send("encodingStarted"); }
    public void encodingInProgress() { send("encodingInProgress"); }
    public void encodingFinished() { send("encodingFinished"); }
}
