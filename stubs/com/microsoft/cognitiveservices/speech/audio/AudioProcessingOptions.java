// Stand-in for the Azure Speech SDK (see speech/Recognizer.java): only declared as a field by the app.
package com.microsoft.cognitiveservices.speech.audio;

public final class AudioProcessingOptions {
    private AudioProcessingOptions() {
    }
}
