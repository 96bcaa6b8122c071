// Stand-in for the Azure Speech SDK (see Recognizer.java): only declared as a field by the app.
package com.microsoft.cognitiveservices.speech;

public final class KeywordRecognitionModel {
    private KeywordRecognitionModel() {
    }
}
