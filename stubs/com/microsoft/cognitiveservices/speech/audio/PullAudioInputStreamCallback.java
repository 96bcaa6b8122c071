// Stand-in for the Azure Speech SDK (see speech/Recognizer.java): the recognizer pulls audio from it.
package com.microsoft.cognitiveservices.speech.audio;

public abstract class PullAudioInputStreamCallback {
    /** Fills the buffer with audio; returns the bytes given, 0 (or less) at the end of the stream. */
    public abstract int read(byte[] dataBuffer);

    public abstract void close();
}
