/*
 * Drives the plugin through the same exec path the script runner uses. The microphone gives seeded
 * random bytes, the speaker collects the bytes it plays, and a temporary folder serves as external
 * storage. The tests check the answers, file contents and events on the channel. Recording,
 * playback and encoding go on while the test thread waits, so tests poll with waitFor, which also
 * runs the main looper where codec callbacks are delivered. Statuses are compared as strings and
 * events as their JSON-quoted messages.
 */
package org.apache.cordova.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;

@RunWith(RobolectricTestRunner.class)
public class MyAudioPluginTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * Microphone source: 64000 random bytes, fixed by the seed in setUp, so recorded files can be
     * compared with it byte for byte.
     */
    private final byte[] mic = new byte[64000];
    /**
     * Everything played is appended here, in order.
     */
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    private CordovaPlugin plugin;

    /** Keeps every result it is sent. */
    private static class Channel extends CallbackContext {
        /**
         * Copy-on-write, because events may be added while a waitFor poll is reading the list.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Channel() {
            // No webView is needed, since sendPluginResult is overridden and never forwards a
            // result.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
            // A slow receiver: playback from the end of the file is over before this returns.
            try {
                if (result.getMessage().equals("\"playbackStarted\""))
                    Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Messages are JSON-encoded: a string event keeps its quotes, while a number or boolean
         * has none, e.g. "2" or "true".
         */
        List<String> messages() {
            return results.stream().map(PluginResult::getMessage).collect(Collectors.toList());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Relative paths given to init resolve under this folder, which is also where file()
        // looks.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        new Random(7).nextBytes(mic);
        ScribeExample.microphone(new ByteArrayInputStream(mic));
        ScribeExample.speaker(speaker);
        plugin = ScribeExample.load();
    }

    /**
     * Every call gets its own channel, so the first result on it is that call's answer. Only the
     * channels from init and setChannel go on to collect events.
     */
    private Channel exec(String action, String rawArgs) {
        Channel answer = new Channel();
        ScribeExample.exec(plugin, action, rawArgs, answer);
        return answer;
    }

    private String call(String action, String rawArgs) {
        return exec(action, rawArgs).messages().get(0);
    }

    /**
     * Builds the args array, e.g. init("a.raw") sends ["a.raw"].
     */
    private Channel init(String path) {
        return exec("init", new JSONArray().put(path).toString());
    }

    private File file(String name) {
        return new File(storage.getRoot(), name);
    }

    /**
     * Polls up to 1000 times with 10 ms of looper time between polls, about 10 s in all, then
     * asserts. A condition that never holds therefore fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
            ScribeExample.idle(10);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void initOpensNewExistingAndUrlFiles() throws Exception {
        assertEquals("true", init("new.raw").messages().get(0));
        assertTrue(file("new.raw").exists());
        assertEquals("0", call("getSize", "[]"));
        Files.write(file("old.raw").toPath(), new byte[1000]);
        init("old.raw");
        assertEquals("1000", call("getPosition", "[]"));
        assertEquals("true", init("file://" + file("url.raw").getPath()).messages().get(0));
        assertTrue(file("url.raw").exists());
    }

    @Test
    public void recordReplacesWhatFollowsThePosition() throws Exception {
        Files.write(file("a.raw").toPath(), new byte[4000]);
        init("a.raw");
        // Recording from 400 keeps the first 400 bytes and replaces everything after them. The
        // file is cut where recording stopped, shorter than the original 4000, and after byte 400
        // it holds the microphone's bytes from their start.
        call("setPosition", "[400]");
        assertEquals("2", call("startrecord", "[0, 800]"));
        waitFor(() -> Integer.parseInt(call("getPosition", "[]")) >= 2000);
        assertEquals("1", call("stopRecording", "[]"));
        byte[] recorded = Files.readAllBytes(file("a.raw").toPath());
        assertTrue(recorded.length < 4000);
        assertArrayEquals(new byte[400], Arrays.copyOf(recorded, 400));
        assertArrayEquals(Arrays.copyOf(mic, recorded.length - 400), Arrays.copyOfRange(recorded, 400, recorded.length));
    }

    @Test
    public void playRunsFromThePositionToTheEndAndStopsByItself() throws Exception {
        // Playing 9192 bytes from position 1000 should send exactly the 8192 bytes mic[1000..9192)
        // to the speaker.
        Files.write(file("a.raw").toPath(), Arrays.copyOf(mic, 9192));
        Channel events = init("a.raw");
        call("setPosition", "[1000]");
        assertEquals("3", call("startplayback", "[0, 5000]"));
        waitFor(() -> events.messages().contains("\"playbackStopped\""));
        assertArrayEquals(Arrays.copyOfRange(mic, 1000, 9192), speaker.toByteArray());
        assertTrue(events.messages().containsAll(Arrays.asList("\"playbackStarted\"", "\"playbackInProgress\"")));
        // The position is now at the end, so this playback is over at once while the slow Channel
        // is still holding playbackStarted. A second playbackStopped must still arrive and leave
        // the handler free to record.
        call("startplayback", "[0, 5000]");
        waitFor(() -> Collections.frequency(events.messages(), "\"playbackStopped\"") == 2);
        assertEquals("2", call("startrecord", "[0, 800]"));
        call("stopRecording", "[]");
    }

    @Test
    public void setPositionClampsToTheFileAndRoundsUpToEven() throws Exception {
        Files.write(file("a.raw").toPath(), new byte[1000]);
        init("a.raw");
        // -5 clamps to 0 and 5000 clamps to the 1000-byte length. An odd 501 rounds up to 502,
        // which keeps the position on a 16-bit sample boundary.
        call("setPosition", "[-5]");
        assertEquals("0", call("getPosition", "[]"));
        call("setPosition", "[5000]");
        assertEquals("1000", call("getPosition", "[]"));
        call("setPosition", "[501]");
        assertEquals("502", call("getPosition", "[]"));
    }

    /** Robolectric's codec, marking every buffer a key frame as audio encoders do, end of stream too. */
    @Implements(MediaCodec.class)
    public static class KeyFrameCodec extends ShadowMediaCodec {
        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
            // The key-frame flag is ORed in, so end of stream and any other flags passed in are
            // kept.
            super.native_queueInputBuffer(index, offset, size, timeUs, flags | MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }
    }

    // A missed end of stream keeps the codec looping: the timeout turns that into a failure.
    @Test(timeout = 20000)
    @Config(shadows = KeyFrameCodec.class)
    public void encodeRightAfterStopHoldsTheRecordingAndDeletesTheRaw() throws Exception {
        Channel events = init("a.raw");
        call("startrecord", "[0, 800]");
        waitFor(() -> Integer.parseInt(call("getPosition", "[]")) >= 1600);
        call("stopRecording", "[]");
        // The size is read before encoding, because the raw file is deleted once the encode
        // finishes.
        int size = Integer.parseInt(call("getSize", "[]"));
        // The encode answers 4. Once encodingFinished arrives, the handler is back at status 0,
        // the status it had before init, so startrecord is refused with 0.
        assertEquals("4", call("startencode", "[0, 0, \"a.m4a\"]"));
        waitFor(() -> events.messages().contains("\"encodingFinished\""));
        assertEquals("0", call("startrecord", "[0, 800]"));
        assertFalse(file("a.raw").exists());
        assertTrue(events.messages().containsAll(Arrays.asList("\"recordingStarted\"", "\"recordingInProgress\"",
                "\"recordingStopped\"", "\"encodingStarted\"", "\"encodingInProgress\"")));
        // The test expects Robolectric's codec and muxer shadows to pass the PCM through
        // unchanged, so the m4a must equal the recorded bytes.
        assertArrayEquals(Arrays.copyOf(mic, size), Files.readAllBytes(file("a.m4a").toPath()));
    }

    /** Robolectric's muxer, keeping the presentation time of each sample. */
    @Implements(MediaMuxer.class)
    public static class TimedMuxer extends ShadowMediaMuxer {
        /**
         * Static and never cleared, so it holds the sample times of every encode in the test.
         */
        static final List<Long> times = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size,
                long timeUs, int flags) {
            times.add(timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }
    }

    @Test
    @Config(shadows = TimedMuxer.class)
    public void eachEncodeTimesItsSamplesFromZeroAtTheSampleRate() throws Exception {
        // Two separate encodes of 1024 bytes each. Each must restart its sample times at 0 instead
        // of continuing from the encode before it.
        for (int i = 0; i < 2; i++) {
            Files.write(file("a.raw").toPath(), new byte[1024]);
            Channel events = init("a.raw");
            call("startencode", "[3, 0, \"a.m4a\"]");
            waitFor(() -> events.messages().contains("\"encodingFinished\""));
        }
        // Robolectric's codec takes 512 bytes, 256 samples, at a time: 5804.98 us at 44100 Hz.
        assertEquals(Arrays.asList(0L, 5804L, 0L, 5804L), TimedMuxer.times);
    }

    @Test
    public void eventsGoToTheLastChannelGiven() throws Exception {
        // first receives true from init, then the positionChange from the first setPosition. The
        // second positionChange goes only to the new channel, after that channel's NO_RESULT.
        Channel first = init("a.raw");
        call("setPosition", "[0]");
        Channel second = exec("setChannel", "[]");
        call("setPosition", "[0]");
        assertEquals(Arrays.asList("true", "\"positionChange\""), first.messages());
        assertEquals("\"positionChange\"", second.messages().get(1));
        assertTrue(first.results.stream().allMatch(PluginResult::getKeepCallback));
    }

    @Test
    public void startOutsideIdleAnswersTheUnchangedStatus() throws Exception {
        // Before init the status is 0 and a start leaves it at 0. While recording, at status 2,
        // every kind of start answers 2 unchanged.
        assertEquals("0", call("startrecord", "[0, 800]"));
        init("a.raw");
        call("startrecord", "[0, 800]");
        assertEquals("2", call("startrecord", "[0, 800]"));
        assertEquals("2", call("startplayback", "[0, 800]"));
        assertEquals("2", call("startencode", "[0, 0, \"a.m4a\"]"));
        call("stopRecording", "[]");
        // An unknown action makes execute return false, and exec answers INVALID_ACTION. It is
        // compared by ordinal because getStatus returns an int.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("record", "[]").results.get(0).getStatus());
    }
}
