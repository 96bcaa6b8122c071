// Stand-in for the Azure Speech SDK (see speech/Recognizer.java): hears text as SpeechRecognizer does and
// translates it word by word with the word list of translator/WordList.java (unknown words stay).
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.Recognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import translator.WordList;

public final class TranslationRecognizer extends Recognizer {
    public final EventHandlerImpl<TranslationRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<TranslationRecognitionEventArgs> recognized = new EventHandlerImpl<>();
    private final SpeechTranslationConfig config;

    public TranslationRecognizer(SpeechTranslationConfig config, AudioConfig audioConfig) {
        super(audioConfig);
        this.config = config;
    }

    @Override
    protected void heard(String text, boolean isFinal) {
        Map<String, String> translations = new LinkedHashMap<>();
        for (String target : config.targetLanguages) {
            translations.put(target, WordList.translate(text, config.getSpeechRecognitionLanguage(), target));
        }
        TranslationRecognitionEventArgs args = new TranslationRecognitionEventArgs(new TranslationRecognitionResult(text, translations));
        (isFinal ? recognized : recognizing).fireEvent(this, args);
    }
}
