// Stand-in for the Azure Speech SDK (see SpeechSynthesizer.java).
package com.microsoft.cognitiveservices.speech;

public final class ConnectionEventArgs {
    ConnectionEventArgs() {
    }
}
