/*
 * Exercises the speech module's recognition, translation, synthesis and audio-file jobs under
 * Robolectric. A ReactApplicationContext is given a JS event emitter that records every event into
 * a queue as its name and data. SpeechCalls sets the phrase the recognizer will hear and gives the
 * audio expected for a text, while ShadowAudioTrack listeners capture what the module plays. Most
 * tests call config, start a job, then read events in order through next, which fails after ten
 * seconds without one. The started event comes from a different thread than the results, so
 * sortedUntil moves it to the front before comparing.
 */
package com.quadelia.trulinco.sdk.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import example.SpeechCalls;
import translator.TranslatorServer;

/** The speech module's jobs, through the module as CustomModulesPackage creates it. */
@RunWith(RobolectricTestRunner.class)
public class AzureSpeechToTextModuleTest {
    /**
     * Filled from the module's threads and drained by the test thread, hence a blocking queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private AzureSpeechToTextModule module;

    @Before
    public void setUp() {
        // Each event becomes its name, a space and the data's string form, so a null payload reads
        // as null.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(name + " " + data);
        // Every JS module the context is asked for is this emitter, whatever class is requested.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                return (T) emitter;
            }
        };
        // Takes the module by name from the package's list, so it is built the way the app gets
        // it; module stays null if no module has that name.
        for (NativeModule m : new CustomModulesPackage().createNativeModules(context)) {
            if (m.getName().equals("AzureSpeechToTextModule")) module = (AzureSpeechToTextModule) m;
        }
    }

    @Test
    public void speechToTextHearsThePhraseAndRestartsWithALanguageList() throws Exception {
        config();
        SpeechCalls.hear("hello how are you");
        TestPromise started = new TestPromise();
        module.startSpeechToText(false, false, false, null, started);
        assertEquals(true, started.get());
        // the started event comes from another thread than the results, so it may come after the first of them
        assertEquals(Arrays.asList("onSpeechRecognitionStarted null", "onSpeechRecognitionIntermediateResult hello",
                "onSpeechRecognitionIntermediateResult hello how", "onSpeechRecognitionIntermediateResult hello how are",
                "onSpeechRecognitionFinalResult hello how are you"), sortedUntil("onSpeechRecognitionFinalResult"));

        SpeechCalls.hear("bonjour mon ami");
        TestPromise restarted = new TestPromise();
        // Starting while recognition runs stops it first, so a stopped event precedes the new
        // start. The language list makes each result a JSON object with the detected language and
        // the text, here fr-FR.
        module.startSpeechToText(false, false, false, JavaOnlyArray.of("en-US", "fr-FR"), restarted);
        assertEquals(true, restarted.get());
        assertEquals("onSpeechRecognitionStopped null", next());
        assertEquals(Arrays.asList("onSpeechRecognitionStarted null",
                "onSpeechRecognitionIntermediateResult {\"language\":\"fr-FR\",\"text\":\"bonjour\"}",
                "onSpeechRecognitionIntermediateResult {\"language\":\"fr-FR\",\"text\":\"bonjour mon\"}",
                "onSpeechRecognitionFinalResult {\"language\":\"fr-FR\",\"text\":\"bonjour mon ami\"}"),
                sortedUntil("onSpeechRecognitionFinalResult"));
        // The restart's promise must be settled exactly once.
        assertEquals(1, restarted.calls);
    }

    @Test
    public void aRecognitionStartedInPlaceOfAnotherIsTheOneStopped() throws Exception {
        config();
        // With an empty phrase the first recognition gives no results, so the restart below is the
        // only source of them.
        SpeechCalls.hear("");
        TestPromise started = new TestPromise();
        module.startSpeechToText(false, false, false, null, started);
        started.get();
        assertEquals("onSpeechRecognitionStarted null", next());
        // words as long as the stand-in's 0.1 s chunks of audio: each chunk ends with an intermediate result
        String word = "x".repeat(1599) + " ";
        SpeechCalls.hear(word.repeat(6));
        TestPromise restarted = new TestPromise();
        module.startSpeechToText(false, false, false, null, restarted);
        restarted.get();
        assertEquals("onSpeechRecognitionStopped null", next());
        // Two words make the second intermediate result. sortedUntil stops there, so the stop
        // below cuts this recognition off mid-phrase.
        String two = "onSpeechRecognitionIntermediateResult " + word.repeat(2).trim();
        assertEquals(Arrays.asList("onSpeechRecognitionStarted null", "onSpeechRecognitionIntermediateResult " + word.trim(), two),
                sortedUntil(two));
        module.stopSpeechToText(new TestPromise());
        assertEquals("onSpeechRecognitionStopped null", next());
        // After the stop, 300 ms with no new events shows that neither recognition sends anything
        // late.
        Thread.sleep(300);
        assertTrue(events.isEmpty());

        // a start while recognizeOnce listens
        SpeechCalls.hear("");
        // Counts the microphones opened so far, so the loop below can wait until recognizeOnce has
        // opened its own.
        int microphones = SpeechCalls.microphones();
        module.recognizeOnce(JavaOnlyMap.of("key", "k", "region", "local", "speechLanguage", "en-US"), null, new TestPromise());
        assertEquals("onSpeechRecognitionStarted null", next());
        for (int i = 0; i < 200 && SpeechCalls.microphones() == microphones; i++) Thread.sleep(50); // its microphone hears the silence
        SpeechCalls.hear("good morning");
        TestPromise instead = new TestPromise();
        module.startSpeechToText(false, false, false, null, instead);
        instead.get();
        assertEquals("onSpeechRecognitionStopped null", next());
        assertEquals(Arrays.asList("onSpeechRecognitionStarted null", "onSpeechRecognitionIntermediateResult good",
                "onSpeechRecognitionFinalResult good morning"), sortedUntil("onSpeechRecognitionFinalResult"));
        // The start that replaced recognizeOnce keeps running after its final result.
        assertEquals(true, recognizing());
        module.stopSpeechToText(new TestPromise());
        assertEquals("onSpeechRecognitionStopped null", next());
    }

    @Test
    public void stopSpeechToTextStopsAndTheRunningFlagAgrees() throws Exception {
        config();
        SpeechCalls.hear("");
        TestPromise started = new TestPromise();
        module.startSpeechToText(false, false, false, null, started);
        started.get();
        assertEquals(true, recognizing());
        TestPromise stopped = new TestPromise();
        module.stopSpeechToText(stopped);
        assertEquals(true, stopped.get());
        assertEquals("onSpeechRecognitionStarted null", next());
        assertEquals("onSpeechRecognitionStopped null", next());
        assertEquals(false, recognizing());
        // A second stop, with nothing running, resolves false.
        TestPromise again = new TestPromise();
        module.stopSpeechToText(again);
        assertEquals(false, again.get());
        // setRecognitionEnabled(true) alone makes isRecognizing report true again.
        module.setRecognitionEnabled(true);
        assertEquals(true, recognizing());
    }

    @Test
    public void recognizeOnceGivesOneFinalResultThenStops() throws Exception {
        config();
        SpeechCalls.hear("good morning");
        TestPromise started = new TestPromise();
        module.recognizeOnce(JavaOnlyMap.of("key", "k", "region", "local", "speechLanguage", "en-US"), null, started);
        assertEquals(true, started.get());
        // recognizeOnce ends on its own, with a stopped event after its single final result.
        assertEquals(Arrays.asList("onSpeechRecognitionStarted null", "onSpeechRecognitionIntermediateResult good",
                "onSpeechRecognitionFinalResult good morning", "onSpeechRecognitionStopped null"),
                sortedUntil("onSpeechRecognitionStopped"));
        assertEquals(false, recognizing());
    }

    @Test
    public void speechTranslationGivesTextAndOneKeyPerTarget() throws Exception {
        config();
        SpeechCalls.hear("good morning my friend");
        TestPromise started = new TestPromise();
        module.startSpeechTranslation(JavaOnlyMap.of("sourceLanguage", "en-US", "targetLanguage", "fr-FR"), null, started);
        assertEquals(true, started.get());
        // With a target, the final result carries the text plus one key per target, named by the
        // target's language part: fr for fr-FR.
        List<String> heard = sortedUntil("onSpeechRecognitionFinalResult");
        assertEquals("onSpeechRecognitionStarted null", heard.get(0));
        assertEquals("onSpeechRecognitionFinalResult {\"text\":\"good morning my friend\",\"fr\":\"bon matin mon ami\"}",
                heard.get(heard.size() - 1));
        module.stopSpeechToText(new TestPromise());
    }

    @Test
    public void translateTextResolvesTheTranslationAndSpeaksItWhenAsked() throws Exception {
        // Points the translator.url system property at a freshly started translator server before
        // config runs.
        System.setProperty("translator.url", TranslatorServer.start());
        config();
        List<byte[]> played = playedAudio();
        TestPromise translated = new TestPromise();
        // translateText is reached by reflection with setAccessible, taking a map and a promise.
        Method translateText = AzureSpeechToTextModule.class.getDeclaredMethod("translateText", com.facebook.react.bridge.ReadableMap.class, Promise.class);
        translateText.setAccessible(true);
        translateText.invoke(module, JavaOnlyMap.of("region", "local", "fromLanguage", "en", "toLanguage", "fr",
                "text", "Hello, my friend!", "playSound", true), translated);
        // The promise resolves with the translation, which is also sent as an event. With
        // playSound set, the translation is then synthesized and played, and the played bytes must
        // equal SpeechCalls' audio for that text.
        assertEquals("Bonjour, mon ami!", translated.get());
        assertEquals("onTranslationResult Bonjour, mon ami!", next());
        assertEquals("onSynthesizingStarted true", next());
        assertEquals("onSynthesizingStopped false", next());
        assertArrayEquals(SpeechCalls.speak("Bonjour, mon ami!"), join(played));

        // the service's error object for an unknown language is no JSON array: the promise is rejected
        TestPromise failed = new TestPromise();
        translateText.invoke(module, JavaOnlyMap.of("region", "local", "fromLanguage", "en", "toLanguage", "xx",
                "text", "hello", "playSound", false), failed);
        // The reason starts with the exception class because TestPromise writes a throwable's
        // string form after rejected.
        assertTrue(String.valueOf(failed.get()), String.valueOf(failed.get()).startsWith("rejected org.json.JSONException"));
    }

    @Test
    public void textToSpeechPlaysTheAudioAndStopsOnRequest() throws Exception {
        config();
        List<byte[]> played = playedAudio();
        TestPromise queued = new TestPromise();
        module.startTextToSpeech("see you soon", null, queued);
        assertEquals(true, queued.get());
        assertEquals("onSynthesizingStarted true", next());
        assertEquals("onSynthesizingStopped false", next());
        assertArrayEquals(SpeechCalls.speak("see you soon"), join(played));

        played.clear();
        // This listener stops synthesis as soon as the first chunk is written, so only one chunk
        // of the long text plays and no further events follow.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> module.stopSynthesizing());
        String longText = "very ".repeat(2000);
        module.startTextToSpeech(longText, null, new TestPromise());
        assertEquals("onSynthesizingStarted true", next());
        assertEquals("onSynthesizingStopped false", next());
        // The pause lets any further chunk or event arrive before the counts are checked.
        Thread.sleep(200);
        assertEquals(1, played.size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void quickNarrationSpeaksAndReportsTheEnd() throws Exception {
        List<byte[]> played = playedAudio();
        // Runs twice before config, with options carrying their own key and voice, to show that a
        // second narration works after the first has finished.
        for (int i = 0; i < 2; i++) {
            TestPromise done = new TestPromise();
            module.quickNarration("thank you", JavaOnlyMap.of("key", "k", "region", "local", "toVoice", "en-US-Voice",
                    "speechLanguage", "en-US"), done);
            assertEquals(true, done.get());
            // quickNarration sends no started event here; the first event is the stopped one with
            // true.
            assertEquals("onSynthesizingStopped true", next());
            assertArrayEquals(SpeechCalls.speak("thank you"), join(played));
            played.clear();
        }
        // without options, with the synthesizer that config made
        config();
        TestPromise done = new TestPromise();
        module.quickNarration("see you", null, done);
        assertEquals(true, done.get());
        assertArrayEquals(SpeechCalls.speak("see you"), join(played));
    }

    @Test
    public void aNarrationStartedWhileAnotherPlaysIsPlayedWhole() throws Exception {
        config();
        List<byte[]> played = playedAudio();
        // a write takes as long as the track plays it (48 bytes a millisecond); the second narration starts
        // while the first one's first chunk plays
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
            // The second narration is started from inside the write of the first narration's first
            // chunk.
            if (played.size() == 1) module.startTextToSpeech("la".repeat(700), null, new TestPromise());
            // Holds each write for audio.length / 48 milliseconds, so a 2400-byte chunk is held
            // for 50 ms.
            LockSupport.parkNanos(audio.length * 1_000_000L / 48);
        });
        module.startTextToSpeech("very ".repeat(2000), null, new TestPromise());
        assertEquals("onSynthesizingStarted true", next());
        assertEquals("onSynthesizingStarted true", next());
        assertEquals("onSynthesizingStopped false", next());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Only the first 2400 bytes of the long text are expected, followed by the whole short
        // one. The new narration therefore cuts the first after one chunk and is not cut itself.
        expected.write(SpeechCalls.speak("very ".repeat(2000)), 0, 2400);
        expected.write(SpeechCalls.speak("la".repeat(700)));
        assertArrayEquals(expected.toByteArray(), join(played));
    }

    @Test
    public void getAudioWritesTheWavFileAndReportsIt() throws Exception {
        JavaOnlyMap options = JavaOnlyMap.of("msgId", "42", "key", "k", "region", "local", "toVoice", "en-US-Voice",
                "speechLanguage", "en-US");
        TestPromise done = new TestPromise();
        module.getAudio("see you soon", options, done);
        assertEquals(true, done.get());
        // The file is written to a fixed folder under public external storage and named after
        // msgId, giving AzureSpeech-42.wav.
        File wav = new File(Environment.getExternalStoragePublicDirectory(
                "Android/media/com.quadelia.trulinco/Trulinco/Trulinco Voice Notes"), "AzureSpeech-42.wav");
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // A WAV file: a RIFF header, then from byte 44 the same audio bytes that SpeechCalls gives
        // for the text.
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertArrayEquals(SpeechCalls.speak("see you soon"), Arrays.copyOfRange(bytes, 44, bytes.length));
        String event = next();
        assertTrue(event, event.startsWith("onAudioFileDownloaded "));
        // Skips the 22 characters of the event name and its space; the data's string form keeps
        // its values under nameValuePairs.
        JSONObject payload = new JSONObject(event.substring(22)).getJSONObject("nameValuePairs");
        assertEquals(wav.getAbsolutePath(), payload.getString("file"));
        assertEquals("42", payload.getString("msgId"));
        TestPromise again = new TestPromise();
        // A second request for the same msgId also resolves true.
        module.getAudio("see you soon", options, again);
        assertEquals(true, again.get());
        events.clear();

        // speech to speech without sound saves the translation, not as the earlier voice note
        System.setProperty("translator.url", TranslatorServer.start());
        config();
        SpeechCalls.hear("good morning");
        module.startSpeechToText(true, true, false, null, new TestPromise());
        sortedUntil("onAudioFileDownloaded");
        module.stopSpeechToText(new TestPromise());
        // Byte-for-byte the same as before, so the translation did not overwrite
        // AzureSpeech-42.wav.
        assertArrayEquals(bytes, Files.readAllBytes(wav.toPath()));
    }

    @Test
    public void microphoneIsUnavailableDuringACall() throws Exception {
        TestPromise free = new TestPromise();
        // With no audio mode set, the microphone is reported free; MODE_IN_CALL makes it
        // unavailable.
        module.isMicrophoneAvailable(free);
        assertEquals(true, free.get());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_CALL);
        TestPromise inCall = new TestPromise();
        module.isMicrophoneAvailable(inCall);
        assertEquals(false, inCall.get());
    }

    /**
     * Settings shared by the tests: region local, en-US speech and voice, and en to fr
     * translation. config must resolve true.
     */
    private void config() throws Exception {
        TestPromise configured = new TestPromise();
        module.config(JavaOnlyMap.of("key", "k", "region", "local", "speechLanguage", "en-US", "toVoice", "en-US-Voice",
                "fromLanguage", "en", "toLanguage", "fr"), configured);
        assertEquals(true, configured.get());
    }

    private Object recognizing() throws Exception {
        TestPromise p = new TestPromise();
        module.isRecognizing(p);
        return p.get();
    }

    /** The events up to the first one that starts with last, the started event put first. */
    private List<String> sortedUntil(String last) throws InterruptedException {
        List<String> got = new ArrayList<>();
        do {
            got.add(next());
        } while (!got.get(got.size() - 1).startsWith(last));
        // remove takes out only the first match, so exactly one started event is moved to the
        // front.
        if (got.remove("onSpeechRecognitionStarted null")) got.add(0, "onSpeechRecognitionStarted null");
        return got;
    }

    private String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    private static List<byte[]> playedAudio() {
        // The list is filled from the thread writing audio and read by the test, so it is
        // synchronized. Each call adds another listener to ShadowAudioTrack.
        List<byte[]> played = java.util.Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.add(audio));
        return played;
    }

    private static byte[] join(List<byte[]> chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Iterating a synchronized list requires holding its lock, as Collections.synchronizedList
        // documents.
        synchronized (chunks) {
            chunks.forEach(out::writeBytes);
        }
        return out.toByteArray();
    }

    /** A Promise that keeps what it was given (PromiseImpl needs React Native's native library to reject). */
    static class TestPromise implements Promise {
        /**
         * Only the first settlement is kept; later ones just raise calls.
         */
        private final CompletableFuture<Object> result = new CompletableFuture<>();
        /**
         * Counts every resolve and reject, so a test can tell when a promise was settled more than
         * once.
         */
        int calls;

        /**
         * Waits up to ten seconds. A rejection comes back as a string starting with rejected, not
         * as a thrown exception.
         */
        Object get() throws Exception {
            return result.get(10, TimeUnit.SECONDS);
        }

        private void done(Object value) {
            calls++;
            result.complete(value);
        }

        @Override public void resolve(Object value) { done(value); }
        @Override public void reject(String code, String message) { done("rejected " + code + ": " + message); }
        @Override public void reject(String code, Throwable throwable) { done("rejected " + code + ": " + throwable); }
        @Override public void reject(String code, String message, Throwable throwable) { done("rejected " + code + ": " + message); }
        @Override public void reject(Throwable throwable) { done("rejected " + throwable); }
        @Override public void reject(Throwable throwable, WritableMap userInfo) { done("rejected " + throwable); }
        @Override public void reject(String code, WritableMap userInfo) { done("rejected " + code); }
        @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { done("rejected " + code + ": " + throwable); }
        @Override public void reject(String code, String message, WritableMap userInfo) { done("rejected " + code + ": " + message); }
        @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { done("rejected " + code + ": " + message); }
        @Override @Deprecated public void reject(String message) { done("rejected " + message); }
    }
}
