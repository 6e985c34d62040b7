/*
 * Records microphone audio as raw 16-bit mono PCM into a file, plays that file back, and encodes
 * it to AAC inside an MP4 file, each on its own worker thread. The public status field acts as a
 * state machine: 0 before init, 1 once a file is open and idle, 2 while recording, 3 while playing
 * and 4 while encoding. Each start method does nothing unless status is 1, and each stop method
 * acts only in its own state. Every worker shares one FileChannel and its position, so recording,
 * playback, encoding and setPosition all move the same cursor. A finished encode closes and
 * deletes the raw file and sets status to 0, so init must run again before the next start.
 */
package org.apache.cordova.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.cordova.CallbackContext;

public class MyAudioHandler {
    private static final String LOG_TAG = MyAudioHandler.class.getSimpleName();
    private static final int SAMPLE_RATE = 44100;

    private String mediaType = "audio/mp4a-latm";
    /**
     * The encoder is created by this exact codec name rather than chosen by MIME type.
     */
    private String codecName = "OMX.google.aac.encoder";
    private volatile boolean mShouldContinue; // Keeps the worker threads running while true.
    /**
     * Set in onOutputFormatChanged and used for every writeSampleData call that follows.
     */
    private int audioTrackIndex;
    /**
     * Presentation time in microseconds for the next queued input buffer; reset to 0 at the start
     * of each encode.
     */
    private long timestamp = 0;
    private RandomAccessFile fileoutput;
    private FileChannel filechannel;
    private MediaMuxer muxer;
    private MediaCodec encoder;
    private MediaFormat mediaFormat;

    private File file;
	public static final File OUTPUT_DIR = Environment.getExternalStorageDirectory();
    /**
     * Chosen by sampleRateIndex, so index 3 means 44100 Hz; an index outside 0 to 4 throws inside
     * the worker thread.
     */
    private final int[] kSampleRates = { 8000, 11025, 22050, 44100, 48000 };
    private final int[] kBitRates = { 64000, 128000 };
    private Thread pThread;
    private Thread rThread;
    private Thread eThread;
    private CallbackContext messageChannel;
    private AudioHandlerListener Listener;
    /**
     * Worker threads also write it: play() sets 1 at end of file, and the encoder callbacks set 0
     * when finished or 1 on error, so it can change without a stop call.
     */
    public int status;
    
    public MyAudioHandler(AudioHandlerListener listener, CallbackContext callbackContext){
        status = 0;
        Listener = listener;
        messageChannel = callbackContext;
    }

    public void setChannel(CallbackContext callbackContext) {
        messageChannel = callbackContext;
    }

    /**
     * A path without "://" is taken relative to external storage, a URL as its path. "rwd" writes
     * file content through to storage on every write.
     */
    public Boolean init(String filepath){
        if (!filepath.contains("://")) {
            this.file = new File(Environment.getExternalStorageDirectory(), filepath);
        } else {
            this.file = new File(Uri.parse(filepath).getPath());
        }
        touch(file);
        try {
            RandomAccessFile opened = new RandomAccessFile(file, "rwd");
            // An idle file is closed once the new one is open; a running worker keeps its own.
            if (status == 1)
                fileoutput.close();
            fileoutput = opened;
            filechannel = fileoutput.getChannel();
            // Starting at the end means a recording made right after init appends to existing
            // content, while playback from here reaches end of file at once unless setPosition
            // moves back.
            filechannel.position(filechannel.size());
            status = 1;
            Log.v(LOG_TAG, "File Configured");
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * buffer is the size in bytes of each microphone read and file write; sampleRateIndex selects
     * from kSampleRates.
     */
    public void startrecord(final int sampleRateIndex, final int buffer) {
        if (status != 1)
            return;
        try{
            // Recording overwrites everything after the cursor: after setPosition(1000) on a
            // 5000-byte file, bytes 1000 onward are dropped and new audio is written from 1000.
            filechannel.truncate(filechannel.position());
            mShouldContinue = true;
            rThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    record(sampleRateIndex, buffer);
                }
            });
            rThread.start();
            Log.v(LOG_TAG, "Recording");
            status = 2;
            Listener.recordingStarted();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        if (status != 2)
            return;
        // Clearing the flag and then joining lets the loop finish its current read and release the
        // AudioRecord before status returns to 1.
        mShouldContinue = false;
        join(rThread);
        rThread = null;
        status = 1;
        Listener.recordingStopped();
    }

    public void startplayback(final int sampleRateIndex, final int buffer) {
        if (status != 1)
            return;
        mShouldContinue = true;
        pThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(sampleRateIndex, buffer);
            }
        });
        // Set before the thread starts, so a quick end of file in play(), which sets 1, is not
        // overwritten by 3.
        status = 3;
        pThread.start();
        Log.v(LOG_TAG, "Playing");
        Listener.playbackStarted();
    }

    public void stopPlayback() {
        // If play() already reached end of file, status is 1 and this returns at once, so the
        // listener hears playbackStopped only from play().
        if (status != 3)
            return;
        mShouldContinue = false;
        join(pThread);
        pThread = null;
        status = 1;
        Listener.playbackStopped();
    }

    /**
     * A byte offset with 2 bytes per sample: 88200 bytes is one second at 44100 Hz. Returns 0 on
     * an IOException, for example after cleanup has closed the channel.
     */
    public long getPosition() {
        try {
            return filechannel.position();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getSize() {
        try {
            return filechannel.size();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setPosition(Long position) {
        try{
            if (position < 0L)
                position = 0L;
            if (position> filechannel.size())
                position = filechannel.size();
            // Rounding up keeps the cursor on a 16-bit sample boundary, so 1001 becomes 1002.
            if (position % 2 != 0)
                position += 1L;
            filechannel.position(position);
            Listener.positionChange();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * sampleRateIndex and bitRateIndex are indexes into kSampleRates and kBitRates, not values in
     * Hz or bits per second.
     */
    public void startencode(final int sampleRateIndex, final int bitRateIndex, final String filepath) {
        if (status != 1)
            return;
        mShouldContinue = true;
        eThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode(sampleRateIndex, bitRateIndex, filepath);
            }
        });
        // Set before the thread starts so a failure in encode(), which sets 1, is not overwritten.
        status = 4;
        eThread.start();
        Log.v(LOG_TAG, "Encoding");
        Listener.encodingStarted();
    }

    private void record(int sampleRateIndex, int buffer) {
        // AudioRecord.read(ByteBuffer, int) needs a direct buffer.
        final ByteBuffer lin = ByteBuffer.allocateDirect(buffer);
        Log.v(LOG_TAG, "Start");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // This minimum is the recorder's internal buffer and is separate from the per-read size
        // passed as buffer.
        int bufferSize = AudioRecord.getMinBufferSize(kSampleRates[sampleRateIndex],
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                kSampleRates[sampleRateIndex], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Any other state means the recorder cannot be started.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.v(LOG_TAG, "Audio Record can't initialize!");
            record.release();
            return;
        }
        record.startRecording();

        Log.v(LOG_TAG, "Start recording");

        int num;
        while (mShouldContinue) {
            lin.clear();
            // Returns the number of bytes read or a negative error code; the listener is called in
            // either case, but only positive counts are written.
            num = record.read(lin, buffer);
            Listener.recordingInProgress();
            // read() leaves the buffer's position, so the limit keeps the write to the bytes read.
            if (num > 0) {
                lin.limit(num);
                try {
                    filechannel.write(lin);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the flag is cleared and before the thread ends, which is what stopRecording's
        // join waits for.
        record.stop();
        record.release();
    }

    private void play(int sampleRateIndex, int buffer){
        int num = 0;
        int bufferSize = AudioTrack.getMinBufferSize(kSampleRates[sampleRateIndex], AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
            // The fallback is one second of 16-bit mono audio: 44100 × 2 = 88200 bytes.
            bufferSize = kSampleRates[sampleRateIndex] * 2;
        }
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,kSampleRates[sampleRateIndex],
            AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        Log.v(LOG_TAG, "Audio streaming started");
        ByteBuffer lin = ByteBuffer.allocate(buffer);
        while (mShouldContinue) {
            try {
                lin.clear();
                Listener.playbackInProgress();
                // Reads from the shared cursor, so playback starts wherever setPosition or a
                // recording left it, and the cursor stays where playback stopped.
                num = filechannel.read(lin);
                // -1 means the end of the recorded file was reached
                if (num != -1) {
                    lin.flip();
                    // WRITE_BLOCKING paces the loop to the audio output, so the file is read no
                    // faster than it plays.
                    audioTrack.write(lin, num, AudioTrack.WRITE_BLOCKING);
                } else {
                    mShouldContinue = false;
                    status = 1;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        audioTrack.stop();
        audioTrack.release();
        // Only the end of the file is told here; stopPlayback() tells its own stop.
        if (num == -1)
            Listener.playbackStopped();
        pThread = null;
    }

    private void encode(final int sampleRateIndex, int bitRateIndex, String filepath) {
        // The output path is always taken relative to external storage, unlike init, which also
        // accepts URLs.
        File file = new File(Environment.getExternalStorageDirectory(), filepath);
        String outputPath = file.toString();
        try {
            // The whole raw file is encoded from the start, whatever the cursor was.
            filechannel.position(0);
            timestamp = 0;
            encoder = MediaCodec.createByCodecName(codecName);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mediaFormat = new MediaFormat();
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, kBitRates[bitRateIndex]);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, kSampleRates[sampleRateIndex]);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            mediaFormat.setString(MediaFormat.KEY_MIME, mediaType);
            // Registering the callback before configure puts the codec in asynchronous mode, so
            // encode() returns right after start() and all further work runs in these methods.
            encoder.setCallback(new MediaCodec.Callback() {
	            @Override
	            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
                    // The channel fills the input buffer up to its remaining capacity and advances
                    // the shared cursor by that amount.
                    ByteBuffer inputBuffer = encoder.getInputBuffer(i);
                    int bytesRead;
		            try {
                        bytesRead = filechannel.read(inputBuffer);
                        // End of file queues an empty buffer flagged END_OF_STREAM, which later
                        // surfaces in onOutputBufferAvailable.
                        if (bytesRead == -1) {
                            mediaCodec.queueInputBuffer(i, 0, 0, timestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            mediaCodec.queueInputBuffer(i, 0, bytesRead, timestamp, 0);
                        }
                        // Multiplies before dividing: at 44100 Hz 4096 bytes (2048 samples) advance
                        // it by 46439 us. At end of stream -1 / 2 is 0, so it does not move.
                        timestamp += 1000000L * (bytesRead / 2) / kSampleRates[sampleRateIndex];
                        Listener.encodingInProgress();
                    } catch (IOException e) {
                        Log.v(LOG_TAG, "Unable to read from source file");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
                    ByteBuffer outputBuffer = encoder.getOutputBuffer(i);
                    // Codec config data is not written as a sample, because the muxer gets it from
                    // the format in onOutputFormatChanged.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }
                    // The muxer is stopped before the codec, and then cleanup deletes the raw PCM
                    // file.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        muxer.stop();
                        muxer.release();
                        encoder.stop();
                        encoder.release();
                        Listener.encodingFinished();
                        cleanup();
                        status = 0;
                    } else {
                        muxer.writeSampleData(audioTrackIndex, outputBuffer, bufferInfo);
                        // Each output buffer must be returned to the codec after writing, or the
                        // codec runs out of buffers and stalls.
                        encoder.releaseOutputBuffer(i, false);
                    }
                }

                @Override
                public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                    // The raw file stays open and status returns to 1, so playback or another
                    // encode can follow without calling init.
                    encoder.release();
                    muxer.release();
                    status = 1;
                }

                @Override
                public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                    // The codec reports its output format before the first encoded sample, so the
                    // track is added and the muxer started before writeSampleData runs.
                    audioTrackIndex = muxer.addTrack(mediaFormat);
                    muxer.start();
                }
            });
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            status =4;
        } catch (IOException e) {
            Log.v(LOG_TAG, "Something went very wrong");
            e.printStackTrace();
            if (encoder != null)
                encoder.release();
            status = 1;
        }
    }

    private void cleanup() {
        try {
            // After this, channel calls throw until init opens a file again.
            filechannel.close();
            fileoutput.close();
            file.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Waits for a stopped worker thread, which ends playback on its own and may be gone already.
    private void join(Thread thread) {
        try {
            if (thread != null)
                thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty file when none exists; a failure is only logged, and the open in init then
     * succeeds or fails on its own.
     */
    private void touch(File file) {
        try {
            if (!file.exists())
                file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
