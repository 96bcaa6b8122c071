// Stand-in for the Azure Speech SDK (see Recognizer.java).
package com.microsoft.cognitiveservices.speech;

public enum PropertyId {
    SpeechServiceResponse_SynthesisFirstByteLatencyMs, SpeechServiceResponse_SynthesisFinishLatencyMs
}
