/*
 * Captures 16 kHz mono 16-bit PCM from the microphone and hands it to the Speech SDK, which pulls
 * audio by calling read to fill its buffers. Recording starts in the constructor, so capture is
 * running as soon as the object exists. A true isCall picks the voice-communication source. Echo
 * cancellation and noise suppression are optional and attach to an audio session id given by the
 * caller. Close releases these effects, then the recorder.
 */
package com.quadelia.trulinco.sdk.modules;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback;

import java.io.ByteArrayOutputStream;

/**
 * Audio input callback stream
 */
public class MicrophoneStream extends PullAudioInputStreamCallback {
    private static final int SAMPLE_RATE = 16000;
    /**
     * Must match the recorder settings in initMic (16000 Hz, 16 bits, 1 channel), because read
     * passes raw bytes with no conversion; one second is 16000 × 2 = 32000 bytes.
     */
    private final AudioStreamFormat format = AudioStreamFormat.getWaveFormatPCM(new Long(SAMPLE_RATE),
            (short) 16, (short) 1);
    private AudioRecord recorder;
    private AcousticEchoCanceler acousticEchoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private ParcelFileDescriptor.AutoCloseInputStream inputStream;
    private ByteArrayOutputStream byteArrayOutputStream;
    private MediaRecorder mediaRecorder;
    private final static String TAG = MicrophoneStream.class.getSimpleName();
    private Context context;
    private boolean isCall;

    public MicrophoneStream(Context context, boolean isCall) {
        this.context = context;
        this.isCall = isCall;
        initMic();
    }

    private void initMic() {
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();

        recorder = new AudioRecord.Builder()
                .setAudioSource(isCall ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.DEFAULT)
                .setAudioFormat(audioFormat)
                .build();

        // Starting here lets read return data at once.
        recorder.startRecording();
        Log.d(TAG, "Audio Recording Started");
    }

    @Override
    public void close() {
        // After the first call recorder is null, so a second close skips this block.
        if (recorder != null) {
            // Effects are released only in this branch, so they are freed only while a recorder
            // still exists.
            releaseEchoCanceler();
            releaseNoiseSuppressor();
            recorder.release();
            recorder = null;
        }

        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public AudioStreamFormat getFormat() {
        return format;
    }

    /**
     * Returns false if a canceler already exists, the device lacks one, or creation throws.
     * Returns true only when the enabled state reads back as true.
     */
    public boolean initAEC(int sessionId) {
        if (acousticEchoCanceler != null)
            return false;
        if (!AcousticEchoCanceler.isAvailable()) {
            Log.d(TAG, "AcousticEchoCanceler Error: Not Available");
            return false;
        }

        try {
            acousticEchoCanceler = AcousticEchoCanceler.create(sessionId);
            acousticEchoCanceler.setEnabled(true);
            Log.d(TAG, "AcousticEchoCanceler Enabled : " + acousticEchoCanceler.getEnabled());
            return acousticEchoCanceler.getEnabled();
        } catch (Exception e) {
            Log.d(TAG, "AcousticEchoCanceler Error: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Works the same way as initAEC, but for the noise suppressor.
     */
    public boolean initNS(int sessionId) {
        if (noiseSuppressor != null)
            return false;
        if (!NoiseSuppressor.isAvailable()) {
            Log.d(TAG, "NoiseSuppressor Error: Not Available");
            return false;
        }

        try {
            noiseSuppressor = NoiseSuppressor.create(sessionId);
            noiseSuppressor.setEnabled(true);
            Log.d(TAG, "NoiseSuppressor Enabled : " + noiseSuppressor.getEnabled());
            return noiseSuppressor.getEnabled();
        } catch (Exception e) {
            Log.d(TAG, "NoiseSuppressor Error: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int read(byte[] buffer) {
        if (recorder != null) {
            // The count, or a negative AudioRecord error code, goes straight to the SDK unchanged.
            long readBytes = recorder.read(buffer, 0, buffer.length);
            Log.d(TAG, "Audio Record - Reading Bytes: " + readBytes);
            return (int) readBytes;
        } else {
            Log.d(TAG, "Audio Record is null");
            // The Speech SDK treats a return of 0 as end of stream.
            return 0;
        }
    }

    /**
     * Setting the field to null makes repeated calls do nothing and lets initAEC create a new
     * canceler.
     */
    public void releaseEchoCanceler() {
        if (acousticEchoCanceler != null) {
            acousticEchoCanceler.setEnabled(false);
            acousticEchoCanceler.release();
            acousticEchoCanceler = null;
        }
    }

    public void releaseNoiseSuppressor() {
        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }
}
