// Stand-in for the Azure Speech SDK (see SpeechSynthesizer.java): there is no service to connect to, so
// opening and closing only report the change of state.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

public final class Connection implements AutoCloseable {
    public final EventHandlerImpl<ConnectionEventArgs> connected = new EventHandlerImpl<>();
    public final EventHandlerImpl<ConnectionEventArgs> disconnected = new EventHandlerImpl<>();
    private boolean open;

    private Connection() {
    }

    public static Connection fromSpeechSynthesizer(SpeechSynthesizer synthesizer) {
        return new Connection();
    }

    public void openConnection(boolean forContinuousRecognition) {
        if (!open) {
            open = true;
            connected.fireEvent(this, new ConnectionEventArgs());
        }
    }

    @Override
    public void close() {
        if (open) {
            open = false;
            disconnected.fireEvent(this, new ConnectionEventArgs());
        }
    }
}
