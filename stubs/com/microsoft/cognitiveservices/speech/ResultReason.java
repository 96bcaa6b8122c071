// Stand-in for the Azure Speech SDK (see Recognizer.java).
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    NoMatch, Canceled, RecognizingSpeech, RecognizedSpeech, SynthesizingAudioStarted, SynthesizingAudioCompleted
}
