package org.apache.cordova.media;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The example: plays the Cordova host's part for a script, one line an action with its JSON args
 * ("startrecord [0, 1600]") or "wait MS". Started with
 * mvn -B test -Dtest=ScribeExample -Dscript=FILE -Dmic=FILE -Dspeaker=FILE -Dstorage=DIR
 * The device is stood in for: microphone and speaker below, storage by ShadowEnvironment on the
 * -Dstorage folder, the AAC encoder and MP4 muxer by Robolectric's own shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScribeExample {
    @Test
    public void run() throws Exception {
        // storage, speaker and script are required properties. mic is optional, and without it the
        // microphone gives silence.
        File storage = new File(System.getProperty("storage"));
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        String mic = System.getProperty("mic");
        microphone(mic == null ? null : new FileInputStream(mic));
        speaker(new FileOutputStream(System.getProperty("speaker")));
        CordovaPlugin plugin = load();
        // Each line is split at its first space into an action and its raw JSON args. An action
        // alone gets [] and a blank line is skipped. wait advances time, e.g. "wait 500" idles the
        // looper for 500 ms.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String[] words = line.trim().split(" ", 2);
            if (words[0].equals("wait")) {
                idle(Long.parseLong(words[1]));
            } else if (!words[0].isEmpty()) {
                // The callback id is the action name, so each answer prints like "getSize: OK
                // 1000".
                exec(plugin, words[0], words.length > 1 ? words[1] : "[]", new CallbackContext(words[0], null) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        System.out.println(getCallbackId() + ": "
                                + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                    }
                });
            }
        }
        for (File file : storage.listFiles())
            System.out.println(file.getName() + ": " + file.length() + " bytes");
    }

    /** Creates and initializes the plugin that config.xml registers, as PluginManager does. */
    static CordovaPlugin load() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative, so the run must start in the module folder, as mvn does.
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        // Only the first registered plugin is loaded.
        PluginEntry entry = parser.getPluginEntries().get(0);
        CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
        // Initialized with null in place of the Cordova interface and webView. Only the service
        // name and the preferences from config.xml are passed.
        plugin.privateInitialize(entry.service, null, null, parser.getPreferences());
        return plugin;
    }

    /** Calls an action and answers a failure as PluginManager.exec does. */
    static void exec(CordovaPlugin plugin, String action, String rawArgs, CallbackContext callbackContext) {
        try {
            // The String overload parses rawArgs into a JSONArray first, so malformed args end up
            // as JSON_EXCEPTION below. A false from execute becomes INVALID_ACTION.
            if (!plugin.execute(action, rawArgs, callbackContext))
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            // Any other exception is answered as an error carrying its message.
            callbackContext.error(e.getMessage());
        }
    }

    /** Lets ms milliseconds pass while the main looper runs: codec callbacks are delivered there. */
    static void idle(long ms) throws InterruptedException {
        // Idles the main looper every 10 ms until the time is up. With ms of 0 or less, the looper
        // is not run at all.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Microphone stand-in: 16-bit mono PCM from in, paced to real time at the recorder's sample
     * rate; silence after its end, or without it.
     */
    static void microphone(InputStream in) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // The buffer starts zero-filled, so any bytes not read from in, after its end or
                // with no stream, are silence.
                byte[] bytes = new byte[size];
                try {
                    if (in != null)
                        in.readNBytes(bytes, 0, size);
                    // size bytes are size/2 16-bit samples, so the sleep is size*1000/2/rate ms,
                    // e.g. 4410 bytes at 44100 Hz sleep 50 ms.
                    Thread.sleep(size * 500L / record.getSampleRate());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                buffer.put(bytes);
                // Always reports the full size, so the recorder never sees a short read.
                return size;
            }
        });
    }

    /** Speaker stand-in: appends what is played to out, paced to real time. */
    static void speaker(OutputStream out) {
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            try {
                out.write(bytes);
                // Uses the same pacing as the microphone and treats the played format as 16-bit
                // mono, e.g. 1024 bytes at 44100 Hz sleep 11 ms.
                Thread.sleep(bytes.length * 500L / format.getSampleRate());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
