// Stand-in for the Azure Speech SDK's event (see speech/Recognizer.java): listeners are called on the
// thread that fires the event.
package com.microsoft.cognitiveservices.speech.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class EventHandlerImpl<T> {
    private final CopyOnWriteArrayList<EventHandler<T>> listeners = new CopyOnWriteArrayList<>();

    public void addEventListener(EventHandler<T> listener) {
        listeners.add(listener);
    }

    public void removeEventListener(EventHandler<T> listener) {
        listeners.remove(listener);
    }

    public void fireEvent(Object sender, T e) {
        for (EventHandler<T> listener : listeners) listener.onEvent(sender, e);
    }
}
