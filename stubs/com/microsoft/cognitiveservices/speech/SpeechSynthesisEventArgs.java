// Stand-in for the Azure Speech SDK (see SpeechSynthesizer.java).
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisEventArgs implements AutoCloseable {
    private final SpeechSynthesisResult result;

    SpeechSynthesisEventArgs(SpeechSynthesisResult result) {
        this.result = result;
    }

    public SpeechSynthesisResult getResult() {
        return result;
    }

    @Override
    public void close() {
    }
}
