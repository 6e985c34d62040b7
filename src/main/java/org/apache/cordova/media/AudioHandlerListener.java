/*
 * Callbacks that MyAudioHandler invokes as recording, playback, encoding and seeking start,
 * progress and stop, often from worker threads.
 */
package org.apache.cordova.media;

public interface AudioHandlerListener {
    void positionChange();
    void recordingStarted();
    void recordingInProgress();
    void recordingStopped();
    void playbackStarted();
    void playbackInProgress();
    void playbackStopped();
    void encodingStarted();
    void encodingInProgress();
    void encodingFinished();
}
