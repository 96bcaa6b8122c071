// Stand-in for the Azure Speech SDK's event listener type (see speech/Recognizer.java).
package com.microsoft.cognitiveservices.speech.util;

public interface EventHandler<T> {
    void onEvent(Object sender, T e);
}
