/*
 * Stand-in for the Azure Speech SDK's synthesizer (the real one speaks in Azure's cloud service). It has
 * no voice: each UTF-8 byte b of the text becomes one 16-bit little-endian PCM sample of value b * 128, at
 * the output format's sample rate (Recognizer.java turns such audio back into the text). Built without an
 * AudioConfig it also plays the audio on the device's speaker (an AudioTrack); with a null one it only
 * gives the audio in its result, as the SDK does.
 */
package com.microsoft.cognitiveservices.speech;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class SpeechSynthesizer implements AutoCloseable {
    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisStarted = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechSynthesisEventArgs> Synthesizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisCompleted = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisCanceled = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechSynthesisWordBoundaryEventArgs> WordBoundary = new EventHandlerImpl<>();
    private final SpeechSynthesisOutputFormat format;
    private final boolean toSpeaker;
    private volatile AudioTrack speaker;

    /** Speaks on the default speaker. */
    public SpeechSynthesizer(SpeechConfig speechConfig) {
        this.format = speechConfig.outputFormat;
        this.toSpeaker = true;
    }

    public SpeechSynthesizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        this.format = speechConfig.outputFormat;
        this.toSpeaker = false; // the stand-in has only null or stream-input audio configs
    }

    public Future<SpeechSynthesisResult> StartSpeakingTextAsync(String text) {
        return Recognizer.THREADS.submit(() -> SpeakText(text));
    }

    public SpeechSynthesisResult SpeakText(String text) {
        long start = System.nanoTime();
        String id = UUID.randomUUID().toString().replace("-", "");
        SynthesisStarted.fireEvent(this, new SpeechSynthesisEventArgs(
                new SpeechSynthesisResult(id, ResultReason.SynthesizingAudioStarted, new byte[0], format.sampleRate)));
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        byte[] pcm = new byte[utf8.length * 2];
        for (int i = 0; i < utf8.length; i++) {
            int sample = (utf8[i] & 0xff) * 128;
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        long firstByte = (System.nanoTime() - start) / 1_000_000;
        int offset = 0;
        for (String word : text.split(" ")) {
            int bytesBefore = text.substring(0, offset).getBytes(StandardCharsets.UTF_8).length;
            WordBoundary.fireEvent(this, new SpeechSynthesisWordBoundaryEventArgs(
                    offset, word.length(), bytesBefore * 10_000_000L / format.sampleRate));
            offset += word.length() + 1;
        }
        SpeechSynthesisResult result = new SpeechSynthesisResult(id, ResultReason.SynthesizingAudioCompleted, pcm, format.sampleRate);
        Synthesizing.fireEvent(this, new SpeechSynthesisEventArgs(result));
        if (toSpeaker) play(pcm);
        result.properties.values.put(PropertyId.SpeechServiceResponse_SynthesisFirstByteLatencyMs, String.valueOf(firstByte));
        result.properties.values.put(PropertyId.SpeechServiceResponse_SynthesisFinishLatencyMs,
                String.valueOf((System.nanoTime() - start) / 1_000_000));
        SynthesisCompleted.fireEvent(this, new SpeechSynthesisEventArgs(result));
        return result;
    }

    private void play(byte[] pcm) {
        AudioTrack track = new AudioTrack(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
                new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(format.sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                Math.max(pcm.length, 2), AudioTrack.MODE_STREAM, 0);
        speaker = track;
        track.play();
        track.write(pcm, 0, pcm.length);
        StopSpeakingAsync();
    }

    public Future<Void> StopSpeakingAsync() {
        AudioTrack track = speaker;
        speaker = null;
        if (track != null) {
            track.stop();
            track.release();
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
        StopSpeakingAsync();
    }
}
