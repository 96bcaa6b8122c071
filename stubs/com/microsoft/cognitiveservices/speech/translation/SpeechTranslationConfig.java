// Stand-in for the Azure Speech SDK (see speech/Recognizer.java): a speech config with target languages.
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.SpeechConfig;

import java.util.ArrayList;
import java.util.List;

public final class SpeechTranslationConfig extends SpeechConfig {
    final List<String> targetLanguages = new ArrayList<>();

    private SpeechTranslationConfig() {
    }

    public static SpeechTranslationConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechTranslationConfig();
    }

    public void addTargetLanguage(String value) {
        targetLanguages.add(value);
    }
}
