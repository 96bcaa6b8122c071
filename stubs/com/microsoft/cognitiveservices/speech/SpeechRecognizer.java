// Stand-in for the Azure Speech SDK (see Recognizer.java). With an AutoDetectSourceLanguageConfig the
// language of a result is the listed one whose words (translator/WordList.java) the text uses most.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.concurrent.Future;

import translator.WordList;

public final class SpeechRecognizer extends Recognizer {
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();
    private final AutoDetectSourceLanguageConfig autoDetect;

    public SpeechRecognizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        this(speechConfig, null, audioConfig);
    }

    public SpeechRecognizer(SpeechConfig speechConfig, AutoDetectSourceLanguageConfig autoDetect, AudioConfig audioConfig) {
        super(audioConfig);
        this.autoDetect = autoDetect;
    }

    public Future<SpeechRecognitionResult> recognizeOnceAsync() {
        return THREADS.submit(() -> {
            String text = listenOnce();
            return text == null ? new SpeechRecognitionResult("", ResultReason.NoMatch, null)
                    : result(text, ResultReason.RecognizedSpeech);
        });
    }

    @Override
    protected void heard(String text, boolean isFinal) {
        SpeechRecognitionResult result = result(text, isFinal ? ResultReason.RecognizedSpeech : ResultReason.RecognizingSpeech);
        (isFinal ? recognized : recognizing).fireEvent(this, new SpeechRecognitionEventArgs(result));
    }

    private SpeechRecognitionResult result(String text, ResultReason reason) {
        return new SpeechRecognitionResult(text, reason, autoDetect == null ? null : WordList.detect(text, autoDetect.languages));
    }
}
