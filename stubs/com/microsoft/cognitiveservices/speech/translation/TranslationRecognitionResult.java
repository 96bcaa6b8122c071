// Stand-in for the Azure Speech SDK (see speech/Recognizer.java).
package com.microsoft.cognitiveservices.speech.translation;

import java.util.Map;

public final class TranslationRecognitionResult {
    private final String text;
    private final Map<String, String> translations;

    TranslationRecognitionResult(String text, Map<String, String> translations) {
        this.text = text;
        this.translations = translations;
    }

    public String getText() {
        return text;
    }

    /** One translation per target language, keyed by the language as it was added. */
    public Map<String, String> getTranslations() {
        return translations;
    }
}
