// Stand-in for the Azure Speech SDK (see SpeechSynthesizer.java): reads a result's PCM, or saves it as a
// WAV file (RIFF header, 16-bit mono PCM).
package com.microsoft.cognitiveservices.speech;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class AudioDataStream implements AutoCloseable {
    private final SpeechSynthesisResult result;
    private int position;

    private AudioDataStream(SpeechSynthesisResult result) {
        this.result = result;
    }

    public static AudioDataStream fromResult(SpeechSynthesisResult result) {
        return new AudioDataStream(result);
    }

    /** Copies the next audio bytes into the buffer; 0 at the end. */
    public long readData(byte[] buffer) {
        int count = Math.min(buffer.length, result.audio.length - position);
        System.arraycopy(result.audio, position, buffer, 0, count);
        position += count;
        return count;
    }

    public void saveToWavFile(String fileName) {
        byte[] pcm = result.audio;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(result.sampleRate).putInt(result.sampleRate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(header.array());
            out.write(pcm);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
    }
}
