// Stand-in for the Azure Speech SDK (see speech/Recognizer.java).
package com.microsoft.cognitiveservices.speech.translation;

public final class TranslationRecognitionEventArgs {
    private final TranslationRecognitionResult result;

    TranslationRecognitionEventArgs(TranslationRecognitionResult result) {
        this.result = result;
    }

    public TranslationRecognitionResult getResult() {
        return result;
    }
}
