// Stand-in for the Azure Speech SDK (see SpeechSynthesizer.java).
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisResult implements AutoCloseable {
    private final String resultId;
    private final ResultReason reason;
    final byte[] audio;
    final int sampleRate;
    final PropertyCollection properties = new PropertyCollection();

    SpeechSynthesisResult(String resultId, ResultReason reason, byte[] audio, int sampleRate) {
        this.resultId = resultId;
        this.reason = reason;
        this.audio = audio;
        this.sampleRate = sampleRate;
    }

    public String getResultId() {
        return resultId;
    }

    public ResultReason getReason() {
        return reason;
    }

    public long getAudioLength() {
        return audio.length;
    }

    public PropertyCollection getProperties() {
        return properties;
    }

    @Override
    public void close() {
    }
}
