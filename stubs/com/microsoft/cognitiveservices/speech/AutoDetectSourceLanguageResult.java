// Stand-in for the Azure Speech SDK (see Recognizer.java).
package com.microsoft.cognitiveservices.speech;

public final class AutoDetectSourceLanguageResult {
    private final String language;

    private AutoDetectSourceLanguageResult(String language) {
        this.language = language;
    }

    public static AutoDetectSourceLanguageResult fromResult(SpeechRecognitionResult result) {
        return new AutoDetectSourceLanguageResult(result.language);
    }

    public String getLanguage() {
        return language;
    }
}
