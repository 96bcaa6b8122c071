// Stand-in for the Azure Speech SDK (see Recognizer.java and SpeechSynthesizer.java): holds the settings;
// key and region name no service here.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig implements AutoCloseable {
    String recognitionLanguage = "en-US";
    String synthesisLanguage = "en-US";
    String voiceName;
    SpeechSynthesisOutputFormat outputFormat = SpeechSynthesisOutputFormat.Raw24Khz16BitMonoPcm;

    protected SpeechConfig() {
    }

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig();
    }

    public void setSpeechRecognitionLanguage(String value) {
        recognitionLanguage = value;
    }

    public String getSpeechRecognitionLanguage() {
        return recognitionLanguage;
    }

    public void setSpeechSynthesisLanguage(String value) {
        synthesisLanguage = value;
    }

    public void setSpeechSynthesisVoiceName(String value) {
        voiceName = value;
    }

    public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
        outputFormat = format;
    }

    @Override
    public void close() {
    }
}
