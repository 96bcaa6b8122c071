// Stand-in for the Azure Speech SDK (see speech/Recognizer.java): the audio a recognizer listens to, a
// pull stream of 16 kHz 16-bit mono PCM (the SDK's default stream format).
package com.microsoft.cognitiveservices.speech.audio;

public final class AudioConfig implements AutoCloseable {
    private final PullAudioInputStreamCallback callback;

    private AudioConfig(PullAudioInputStreamCallback callback) {
        this.callback = callback;
    }

    public static AudioConfig fromStreamInput(PullAudioInputStreamCallback callback) {
        return new AudioConfig(callback);
    }

    /** The stream the stand-in recognizers read (not an SDK member). */
    public PullAudioInputStreamCallback stream() {
        return callback;
    }

    @Override
    public void close() {
    }
}
