// Stand-in for the Azure Speech SDK (see SpeechSynthesizer.java): the stand-in never cancels a synthesis.
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisCancellationDetails {
    private final ResultReason reason;

    private SpeechSynthesisCancellationDetails(ResultReason reason) {
        this.reason = reason;
    }

    public static SpeechSynthesisCancellationDetails fromResult(SpeechSynthesisResult result) {
        return new SpeechSynthesisCancellationDetails(result.getReason());
    }

    @Override
    public String toString() {
        return "Result reason: " + reason;
    }
}
