// Stand-in for the Azure Speech SDK (see speech/Recognizer.java): a PCM format description; the stand-in
// recognizers always read 16 kHz 16-bit mono PCM (AudioConfig.java), so it keeps none of its values.
package com.microsoft.cognitiveservices.speech.audio;

public final class AudioStreamFormat {
    private AudioStreamFormat() {
    }

    public static AudioStreamFormat getWaveFormatPCM(long samplesPerSecond, short bitsPerSample, short channels) {
        return new AudioStreamFormat();
    }
}
