// Stand-in for the Azure Speech SDK (see Recognizer.java and SpeechSynthesizer.java): holds the settings the
// stand-in uses (recognition language, output format); key, region, voice and synthesis language name no
// service here.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig implements AutoCloseable {
    String recognitionLanguage = "en-US";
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
    }

    public void setSpeechSynthesisVoiceName(String value) {
    }

    public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
        outputFormat = format;
    }

    @Override
    public void close() {
    }
}
