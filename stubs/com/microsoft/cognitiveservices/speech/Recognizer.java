/*
 * Stand-in for the Azure Speech SDK (com.microsoft.cognitiveservices.speech), whose recognizers,
 * translators and synthesizers do their work in Azure's cloud service, which can't be had here.
 * It has no speech model. Its one plain rule: the synthesizer turns each UTF-8 byte b of the text into
 * one 16-bit PCM sample of value b * 128 (SpeechSynthesizer.java); the recognizers read 16 kHz 16-bit
 * mono PCM from the stream and turn each sample back into a byte by the same rule. A tenth of a second
 * of silence (samples under 64) ends an utterance; each space gives an intermediate result. Audio is
 * taken no faster than real time (a chunk is heard once the time it lasts has passed). Translations come from the word list of translator/WordList.java.
 */
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class Recognizer implements AutoCloseable {
    static final ExecutorService THREADS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "speech-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static final int SILENCE_END = 1600;         // samples: 0.1 s at 16 kHz
    private static final int INITIAL_SILENCE = 5 * 32000; // bytes: 5 s, then recognizeOnce gives NoMatch
    private final AudioConfig audio;
    private volatile boolean running;
    private volatile Future<?> loop;

    protected Recognizer(AudioConfig audio) {
        this.audio = audio;
    }

    /** Called with the text heard so far (at each space) or with a whole utterance (isFinal). */
    protected abstract void heard(String text, boolean isFinal);

    public Future<Void> startContinuousRecognitionAsync() {
        running = true;
        loop = THREADS.submit(() -> listen(false));
        return CompletableFuture.completedFuture(null);
    }

    public Future<Void> stopContinuousRecognitionAsync() {
        running = false;
        Future<?> listening = loop;
        return THREADS.submit(() -> {
            if (listening != null) listening.get();
            return null;
        });
    }

    /** Listens for one utterance: its text, or null after 5 s of silence or at the end of the stream. */
    protected String listenOnce() {
        running = true;
        return listen(true);
    }

    private String listen(boolean once) {
        byte[] buffer = new byte[3200];
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int silent = 0;
        int silentBytes = 0;
        while (running) {
            Arrays.fill(buffer, (byte) 0);
            int read;
            try {
                read = audio.stream().read(buffer);
            } catch (RuntimeException e) {
                read = -1;
            }
            if (read <= 0) break;
            try {
                Thread.sleep(read * 1000L / 32000); // the time the microphone took to record it
            } catch (InterruptedException e) {
                break;
            }
            for (int i = 0; i + 1 < read; i += 2) {
                int sample = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
                if (sample < 64) {
                    if (++silent == SILENCE_END && text.size() > 0) {
                        String utterance = text.toString(StandardCharsets.UTF_8);
                        text.reset();
                        heard(utterance, true);
                        if (once) return utterance;
                    }
                    continue;
                }
                silent = 0;
                int b = Math.min(255, (sample + 64) >> 7);
                text.write(b);
                if (b == ' ') heard(text.toString(StandardCharsets.UTF_8).trim(), false);
            }
            silentBytes = text.size() == 0 ? silentBytes + read : 0;
            if (once && silentBytes >= INITIAL_SILENCE) break;
        }
        if (text.size() == 0) return null;
        String utterance = text.toString(StandardCharsets.UTF_8);
        heard(utterance, true);
        return utterance;
    }

    @Override
    public void close() {
        running = false;
    }
}
