package example;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.quadelia.trulinco.sdk.modules.AzureSpeechToTextModule;
import com.microsoft.cognitiveservices.speech.AudioDataStream;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import translator.TranslatorServer;

/**
 * The speech module's calls for ReactHostExample, and the host's side of them: what the microphone hears
 * (Robolectric's AudioRecord source), the Translator stand-in, the audio mode, waiting for an event, and
 * printing what reaches the AudioTrack (turned back into text by the Azure Speech stand-in's rule).
 */
public final class SpeechCalls {
    /**
     * Prefix shared by the module's call names; the wrapping loop at the end of add picks calls
     * out by it.
     */
    static final String M = "AzureSpeechToTextModule.";
    /**
     * The speech part of the default script: each recognition is preceded by a microphone phrase
     * and followed by waitFor on the event it should emit.
     */
    static final String DEFAULT = "microphone:hello how are you"
            + "|" + M + "config:key,local,en-US,en-US-Voice,en,fr|" + M + "startSpeechToText:false,false,false"
            + "|waitFor:onSpeechRecognitionFinalResult|microphone:bonjour mon ami"
            + "|" + M + "startSpeechToText:false,false,false,en-US,fr-FR|waitFor:onSpeechRecognitionFinalResult"
            + "|" + M + "stopSpeechToText|" + M + "isRecognizing|" + M + "setRecognitionEnabled:true|" + M + "isRecognizing"
            + "|" + M + "setRecognitionEnabled:false|microphone:good morning|" + M + "recognizeOnce:key,local,en-US"
            + "|waitFor:onSpeechRecognitionStopped|microphone:good morning my friend"
            + "|" + M + "startSpeechTranslation:en-US,fr|waitFor:onSpeechRecognitionFinalResult|" + M + "stopSpeechToText"
            + "|translator|" + M + "translateText:local,en,fr,Hello my friend!,false"
            + "|" + M + "translateText:local,en,de,Good evening my friend,true|waitFor:onSynthesizingStopped"
            + "|" + M + "startTextToSpeech:see you soon|waitFor:onSynthesizingStopped"
            + "|stopSynthesizingWhilePlaying|" + M + "startTextToSpeech:la,700|waitFor:onSynthesizingStopped"
            + "|" + M + "quickNarration:thank you,key,local,en-US-Voice,en-US"
            + "|" + M + "getAudio:see you soon,42,key,local,en-US-Voice,en-US|waitFor:onAudioFileDownloaded"
            + "|" + M + "isMicrophoneAvailable|audioMode:in_call|" + M + "isMicrophoneAvailable|audioMode:normal";

    /**
     * Set by the stopSynthesizingWhilePlaying call and cleared by the audio listener the first
     * time audio plays after that, so stopSynthesizing is called only once.
     */
    private static volatile boolean stopWhilePlaying;
    /** What a new microphone hears (Robolectric asks for the source at each read, so each keeps its own). */
    private static volatile byte[] heard = new byte[0];
    /**
     * One source per AudioRecord, so each recording keeps its own read position and phrase even
     * after hear installs a new phrase.
     */
    private static final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> SOURCES = new ConcurrentHashMap<>();

    private SpeechCalls() {
    }

    static void add(ReactHostExample host) {
        AzureSpeechToTextModule speech = (AzureSpeechToTextModule) host.modules.get("AzureSpeechToTextModule");
        Map<String, ReactHostExample.Call> calls = host.calls;
        // Runs for every audio write on the thread that writes it, so stopSynthesizing is called
        // while that synthesis is still playing.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
            ReactHostExample.print("  audio track played " + audio.length + " bytes: \"" + asText(audio) + "\"");
            if (stopWhilePlaying) {
                stopWhilePlaying = false;
                ReactHostExample.print("> " + M + "stopSynthesizing (while it plays)");
                speech.stopSynthesizing();
            }
        });
        calls.put("microphone", (a, p) -> {  // host side: each new microphone hears the phrase, then silence
            hear(a[0]);
            p.resolve(heard.length + " bytes of audio");
        });
        calls.put("translator", (a, p) -> {  // host side: the Translator stand-in, translate() pointed at it
            System.setProperty("translator.url", TranslatorServer.start());
            p.resolve(System.getProperty("translator.url"));
        });
        calls.put("audioMode", (a, p) -> {  // host side: a phone call holds the audio
            ((AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE))
                    .setMode(a[0].equals("in_call") ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
            p.resolve(a[0]);
        });
        calls.put("waitFor", (a, p) -> {  // host side: waits (10 s at most) for such an event since the last speech call
            String name;
            do {
                // The 10-second limit starts again after each event that does not match, and
                // events with other names are dropped.
                name = host.events.poll(10, TimeUnit.SECONDS);
            } while (name != null && !name.equals(a[0]));
            // A timeout still resolves, with "no " and the name, so a script goes on past a
            // missing event.
            p.resolve(name != null ? a[0] : "no " + a[0]);
        });
        calls.put("stopSynthesizingWhilePlaying", (a, p) -> {  // JS calls stopSynthesizing once audio plays
            stopWhilePlaying = true;
            p.resolve(true);
        });
        calls.put(M + "config", (a, p) -> speech.config(JavaOnlyMap.of("key", a[0], "region", a[1], "speechLanguage", a[2],
                "toVoice", a[3], "fromLanguage", a[4], "toLanguage", a[5]), p));
        // Any arguments from the fourth on become the language list:
        // "false,false,false,en-US,fr-FR" gives en-US and fr-FR, and three arguments give null.
        calls.put(M + "startSpeechToText", (a, p) -> speech.startSpeechToText(Boolean.parseBoolean(a[0]),
                Boolean.parseBoolean(a[1]), Boolean.parseBoolean(a[2]), languages(a, 3), p));
        calls.put(M + "stopSpeechToText", (a, p) -> speech.stopSpeechToText(p));
        calls.put(M + "isRecognizing", (a, p) -> speech.isRecognizing(p));
        calls.put(M + "setRecognitionEnabled", (a, p) -> {
            speech.setRecognitionEnabled(Boolean.parseBoolean(a[0]));
            // setRecognitionEnabled takes no promise, so the host settles it so that call can
            // print a result.
            p.resolve(null);
        });
        calls.put(M + "recognizeOnce", (a, p) -> speech.recognizeOnce(JavaOnlyMap.of("key", a[0], "region", a[1],
                "speechLanguage", a[2]), languages(a, 3), p));
        calls.put(M + "isMicrophoneAvailable", (a, p) -> speech.isMicrophoneAvailable(p));
        calls.put(M + "startSpeechTranslation", (a, p) -> speech.startSpeechTranslation(JavaOnlyMap.of(
                "sourceLanguage", a[0], "targetLanguage", a[1]), null, p));
        calls.put(M + "translateText", (a, p) -> {  // a private @ReactMethod: React Native calls it by reflection too
            Method translateText = AzureSpeechToTextModule.class.getDeclaredMethod("translateText", ReadableMap.class, Promise.class);
            // The method is private, so reflection needs access made explicit; exceptions it
            // throws come back wrapped in InvocationTargetException.
            translateText.setAccessible(true);
            translateText.invoke(speech, JavaOnlyMap.of("region", a[0], "fromLanguage", a[1], "toLanguage", a[2],
                    "text", a[3], "playSound", Boolean.parseBoolean(a[4])), p);
        });
        // An optional count repeats the text: "la,700" speaks "la" 700 times, so audio is still
        // playing when the stop armed just before in the default script fires.
        calls.put(M + "startTextToSpeech", (a, p) -> speech.startTextToSpeech(a[0].repeat(a.length > 1 ? Integer.parseInt(a[1]) : 1), null, p));
        calls.put(M + "stopSynthesizing", (a, p) -> {
            speech.stopSynthesizing();
            p.resolve(null);
        });
        calls.put(M + "quickNarration", (a, p) -> speech.quickNarration(a[0], voice(a, 1, null), p));
        // The second argument is the message id, and the voice options start at the third.
        calls.put(M + "getAudio", (a, p) -> speech.getAudio(a[0], voice(a, 2, a[1]), p));
        // Putting a new value for an existing key of a LinkedHashMap does not change its
        // structure, so the map can be changed while its keys are iterated.
        for (String name : calls.keySet()) {
            if (name.startsWith(M)) {
                ReactHostExample.Call call = calls.get(name);
                calls.put(name, (a, p) -> {
                    // Events are cleared before the module call, not after, so events emitted
                    // during the call stay queued for the next waitFor; host-side calls are not
                    // wrapped and keep the queue.
                    host.events.clear();
                    call.run(a, p);
                });
            }
        }
    }

    /**
     * Returns the arguments from index from to the end as an array, or null when there are none.
     */
    private static JavaOnlyArray languages(String[] args, int from) {
        return args.length > from ? JavaOnlyArray.from(Arrays.asList(Arrays.copyOfRange(args, from, args.length))) : null;
    }

    /**
     * Reads four arguments from index at: key, region, voice and speech language; the message id
     * is added only when one is given.
     */
    private static JavaOnlyMap voice(String[] a, int at, String msgId) {
        JavaOnlyMap options = JavaOnlyMap.of("key", a[at], "region", a[at + 1], "toVoice", a[at + 2], "speechLanguage", a[at + 3]);
        if (msgId != null) options.putString("msgId", msgId);
        return options;
    }

    /** Each microphone made from now on hears the phrase as the synthesizer speaks it, then silence. */
    public static void hear(String phrase) {
        // The new phrase reaches only AudioRecords that have not yet read, since existing entries
        // in SOURCES keep their own.
        heard = speak(phrase);
        ShadowAudioRecord.setSourceProvider(record -> SOURCES.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            // Captures the phrase current when this record first asks for its source.
            private final byte[] pcm = heard;
            private int position;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                // Copies what is left of the phrase, fills the rest of the request with zero bytes
                // and always reports the full size, so reads never end: with 10 bytes at position
                // 8 and a request of 4, it copies 2, zeroes 2 and returns 4.
                int count = Math.max(0, Math.min(size, pcm.length - position));
                System.arraycopy(pcm, position, buffer, offset, count);
                Arrays.fill(buffer, offset + count, offset + size, (byte) 0);
                position += count;
                return size;
            }
        }));
    }

    /** How many microphones have begun to hear. */
    public static int microphones() {
        // Counts AudioRecords that have asked for a source at least once; sources are never
        // removed.
        return SOURCES.size();
    }

    /** The audio the (stand-in) synthesizer makes of a phrase. */
    public static byte[] speak(String phrase) {
        AudioDataStream stream = AudioDataStream.fromResult(
                new SpeechSynthesizer(SpeechConfig.fromSubscription("key", "local"), null).SpeakText(phrase));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until readData returns zero and keeps exactly the bytes it
        // reported.
        for (long n; (n = stream.readData(buffer)) > 0; ) out.write(buffer, 0, (int) n);
        return out.toByteArray();
    }

    /** Audio turned back into text by the stand-in's rule (one byte per sample of value byte * 128). */
    private static String asText(byte[] pcm) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Reads little-endian 16-bit samples, adds 64 and shifts right by 7, which divides by
            // 128 and rounds to the nearest: 13312 gives 104; an odd last byte is ignored.
            text.write(((pcm[i] & 0xff) | (pcm[i + 1] << 8)) + 64 >> 7);
        }
        return text.toString(StandardCharsets.UTF_8);
    }
}
