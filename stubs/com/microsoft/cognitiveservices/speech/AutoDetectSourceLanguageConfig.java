// Stand-in for the Azure Speech SDK (see Recognizer.java): the languages a recognizer chooses from.
package com.microsoft.cognitiveservices.speech;

import java.util.ArrayList;
import java.util.List;

public final class AutoDetectSourceLanguageConfig {
    final List<String> languages;

    private AutoDetectSourceLanguageConfig(List<String> languages) {
        this.languages = languages;
    }

    public static AutoDetectSourceLanguageConfig fromLanguages(List<String> languages) {
        return new AutoDetectSourceLanguageConfig(new ArrayList<>(languages));
    }
}
