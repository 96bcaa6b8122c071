/*
 * Bridges a React Native app to the Microsoft Speech SDK and the Translator REST API: it
 * recognizes speech from a microphone stream once, continuously or with live translation,
 * translates final text, and synthesizes speech either as raw PCM played on an AudioTrack or as a
 * WAV file on external storage. Results reach JavaScript as device events, and each bridge method
 * settles its promise separately. All state sits in mutable fields shared by bridge calls, SDK
 * callback threads and executor threads. config builds speechConfig, the two recognition handlers,
 * the AudioTrack and the synthesizer, and startSpeechToText uses them without building its own, so
 * config has to run before it.
 */
package com.quadelia.trulinco.sdk.modules;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.microsoft.cognitiveservices.speech.AudioDataStream;
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageResult;
import com.microsoft.cognitiveservices.speech.Connection;
import com.microsoft.cognitiveservices.speech.KeywordRecognitionModel;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioProcessingOptions;
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposed to JavaScript under the name returned by getName. Recognition state is gated by
 * recognitionEnabled, and playback state by synthesizing and speckingStopped.
 */
public class AzureSpeechToTextModule extends ReactContextBaseJavaModule {
    private static final String TAG = "AzureSpeechToTextModule";
    private static final String KwsModelFile = "kws.table";
    private KeywordRecognitionModel kwsModel;
    /**
     * Static, so every instance of the module shares this cached pool. setOnTaskCompletedListener
     * uses it to block on SDK futures off the calling thread.
     */
    private static ExecutorService s_executorService = Executors.newCachedThreadPool();
    /**
     * Replaced by config, getAudio, quickNarration, startTextToSpeech and recognizeOnce.
     * Recognizers and synthesizers built afterwards take whichever instance is current when they
     * are created.
     */
    private SpeechConfig speechConfig;
    /**
     * The current recognizer, or null when none is running. Stop and recognizeOnce's completion
     * compare it by identity to tell whether a newer recognizer has taken its place.
     */
    SpeechRecognizer reco = null;
    TranslationRecognizer translationReco;
    AudioConfig audioInput = null;
    private final ReactApplicationContext context;
    private MicrophoneStream microphoneStream;
    private String key;
    private String fromLanguage;
    private String toLanguage;
    /**
     * Set only by getAudio when options are given, and used as the suffix of the WAV file name.
     */
    private String msgId;
    private String region;
    private GetAudioRunnable getAudioRunnable;
    private SpeakingRunnable speakingRunnable;
    /**
     * Built in config and attached to each continuous recognizer. Removal needs the very same
     * instances, and config detaches them from reco before it rebuilds them.
     */
    private EventHandler<SpeechRecognitionEventArgs> intermediateResultEventHandler;
    private EventHandler<SpeechRecognitionEventArgs> finalResultEventHandler;
    /**
     * Runs SpeakingRunnable instances one at a time, so two narrations never write to the
     * AudioTrack together.
     */
    private ExecutorService singleThreadExecutor;
    private SpeechSynthesizer synthesizer;
    private ReadableArray languageArray;
    private boolean speechToSpeech;
    private AudioProcessingOptions audioProcessingOptions;
    /**
     * The intermediate handlers add the latest text and then remove it before they return, so the
     * list ends each call at the size it had before. It is cleared at each recognition start.
     */
    ArrayList<String> content = new ArrayList<>();
    /**
     * Plays 16-bit mono PCM at 24 kHz, which matches the Raw24Khz16BitMonoPcm synthesis format, so
     * the synthesized bytes can be written to it unchanged.
     */
    private AudioTrack audioTrack;
    private final Object speechSynchronizedObj = new Object();
    private final Object audioSynchronizedObj = new Object();
    /**
     * Setting this to true makes the SpeakingRunnable read loop break before its next chunk is
     * read. It is read under speechSynchronizedObj.
     */
    private boolean speckingStopped = false;
    private boolean audioDownloadingStopped = false;
    /**
     * Passed to MicrophoneStream whenever a recognition start opens the microphone. Reset to false
     * by config when its options have no isCall key.
     */
    private boolean isCall = false;
    /**
     * When true, each non-blank final result from continuous recognition is also sent to translate
     * with the current speechToSpeech and playSound values.
     */
    private boolean translate = false;
    private String speechLanguage;
    private String toVoice;
    private Connection connection;
    private MediaPlayer mediaPlayer;
    private String sourceLanguage;
    private String targetLanguage;
    private SpeechTranslationConfig speechTranslationConfig;
    /**
     * True only while a SpeakingRunnable is streaming audio. Methods that stop or replace playback
     * check it before they stop and flush the AudioTrack.
     */
    private boolean synthesizing = false;
    private boolean playSound = false;
    /**
     * Set once a continuous start has completed or a one-shot recognition has begun, and cleared
     * when recognition stops. _stopSpeechToText does nothing while it is false.
     */
    private boolean recognitionEnabled = false;
    private boolean continuousListeningStarted = false;
    public AzureSpeechToTextModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    /**
     * Releases any earlier stream first, so at most one MicrophoneStream is held in the field at a
     * time.
     */
    private MicrophoneStream createMicrophoneStream(boolean isCall) {
        // Create a new MicrophoneStream instance.

        releaseMicrophoneStream();

        microphoneStream = new MicrophoneStream(getCurrentActivity(), isCall);

        return microphoneStream;
    }

    private void releaseMicrophoneStream() {
        // Release the MicrophoneStream instance, if it exists.
        if (microphoneStream != null) {
            microphoneStream.close();
            microphoneStream = null;
        }
    }

    /**
     * Callback invoked with the result of a completed task
     * @param <T> the type of the data passed into the onCompleted method
     */
    private interface OnTaskCompletedListener<T> {
        /**
         * onCompleted
         * @param t The result of the completed task
         */
        void onCompleted(T t);
    }

    /**
     * Waits for the given future on a background thread and passes its result to the listener
     * @param task The future whose result is awaited
     * @param promise The promise rejected if the task fails, or null
     * @param listener The listener receiving the result
     * @param <T> the type of result returned after the task is completed
     */
    private <T> void setOnTaskCompletedListener(Future<T> task, Promise promise, OnTaskCompletedListener<T> listener) {
        // The work is submitted as a Callable (returning null) so an interruption of task.get can
        // propagate. If the task fails, the listener is not called and the promise, if given, is
        // rejected.
        s_executorService.submit(() -> {
            try {
                T result = task.get();
                listener.onCompleted(result);
            } catch (ExecutionException e) {
                // ExecutionException wraps whatever the task threw, so the cause's message becomes
                // the rejection message. With a null promise the failure is dropped.
                if (promise != null)
                    promise.reject("Speech Recognition Start Error", e.getCause().getMessage());
            }
            return null;
        });
    }

    @ReactMethod
    private void sendEvent(ReactContext reactContext, String eventName, String params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    private void translate(String text, boolean speechToSpeech, boolean playSound, Promise promise) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(System.getProperty("translator.url", "https://api.cognitive.microsofttranslator.com")).newBuilder()
                .addPathSegment("translate")
                .addQueryParameter("api-version", "3.0");

            // The target falls back to the source when toLanguage is null: fromLanguage "en" with
            // no toLanguage yields ?from=en&to=en.
            urlBuilder.addQueryParameter("from", fromLanguage);
            if (toLanguage != null) {
                urlBuilder.addQueryParameter("to", toLanguage);
            } else {
                urlBuilder.addQueryParameter("to", fromLanguage);
            }

            HttpUrl url = urlBuilder.build();

        OkHttpClient client = new OkHttpClient();

        MediaType mediaType = MediaType.parse("application/json");
        // JSONObject.quote escapes quotes and backslashes, so text such as He said "hi" gives the
        // valid body [{"Text": "He said \"hi\""}].
        RequestBody body = RequestBody.create(mediaType, "[{\"Text\": " + JSONObject.quote(text) + "}]");

        // The region header comes from the region field, last set by config, translateText,
        // getAudio, quickNarration, startTextToSpeech or recognizeOnce.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Ocp-Apim-Subscription-Key", "YOUR_TRANSLATOR_SUBSCRIPTION_KEY")
                .addHeader("Ocp-Apim-Subscription-Region", region)
                .addHeader("Content-type", "application/json")
                .build();

        try {
            Response response = client.newCall(request).execute();
            String responseData = response.body().string();
            Log.d(TAG, "Translation Response: " + responseData);
            // The response holds one entry per input text, each with its own translations array.
            // Only the first entry and its first translation are read, which matches the single
            // text and single target sent.
            JSONArray jsonArray = new JSONArray(responseData);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            JSONArray translationsArray = jsonObject.getJSONArray("translations");
            JSONObject translationObject = translationsArray.getJSONObject(0);
            String translatedText = translationObject.getString("text");
            Log.d(TAG, "Translated Text: " + translatedText);

            // The event is emitted before the promise resolves, and any speech output starts only
            // after both.
            sendEvent(getReactApplicationContext(), "onTranslationResult", translatedText);
            promise.resolve(translatedText);
            // speechToSpeech without playSound saves the translation to a WAV file through
            // getAudio. With playSound it is played through startTextToSpeech. Both reuse the
            // current synthesizer, since no options are passed.
            if (speechToSpeech && !playSound) {
                getAudio(translatedText, null,null);
            } else if (speechToSpeech && playSound) {
               startTextToSpeech(translatedText, null, null);
            }
        } catch (IOException | JSONException e) {
            // An error body that is a JSON object rather than an array fails in the JSONArray
            // constructor, so it lands here and rejects the promise.
            promise.reject(e);
            e.printStackTrace();
        }
    }

    @ReactMethod
    private void translateText(ReadableMap options, Promise promise) {
         region = options.getString("region");
         fromLanguage = options.getString("fromLanguage");
         if (options.hasKey("toLanguage"))
             toLanguage = options.getString("toLanguage");
         if (options.hasKey("speechLanguage"))
            speechLanguage = options.getString("speechLanguage");
         if (options.hasKey("playSound"))
            playSound = options.getBoolean("playSound");

         String text = options.getString("text");
         translate(text, playSound, playSound, promise);
    }

    /**
     * Stops the running recognition and optionally restarts speech to text with the given settings
     */
    @ReactMethod
    public void _stopSpeechToText(boolean restart, boolean translate, boolean speechToSpeech, boolean playSound, ReadableArray languageArray, Promise promise) {
        // When nothing is running, the promise resolves false and no state is touched, so a second
        // stop in a row resolves false.
        if (recognitionEnabled) {
            if (reco != null) {
                reco.recognizing.removeEventListener(intermediateResultEventHandler);
                reco.recognized.removeEventListener(finalResultEventHandler);
                // Stopping is asynchronous. The recognizer is closed on the executor thread only
                // after the SDK reports the stop finished; reco is cleared at once, so the new one
                // of a restart is kept. Listeners were removed first, so late results from this
                // recognizer are not emitted.
                SpeechRecognizer stopping = reco;
                setOnTaskCompletedListener(reco.stopContinuousRecognitionAsync(), null, result -> {
                    stopping.close();
                });
                reco = null;
            }
            // The translation recognizer is stopped the same way. Its listeners are inline
            // lambdas, so they stay attached until close runs.
            if (translationReco != null) {
                TranslationRecognizer stopping = translationReco;
                setOnTaskCompletedListener(translationReco.stopContinuousRecognitionAsync(), null, result -> {
                    stopping.close();
                });
                translationReco = null;
            }
            // The audio config and the microphone stream are released right away, without waiting
            // for the asynchronous recognizer stop.
            if (audioInput != null) {
                audioInput.close();
                audioInput = null;
            }
            if (microphoneStream != null) {
                releaseMicrophoneStream();
            }
            Log.i(TAG, "Continuous recognition stopped.");
            // The flag is cleared and the stopped event is sent before the SDK has finished
            // stopping.
            recognitionEnabled = false;
            sendEvent(getReactApplicationContext(), "onSpeechRecognitionStopped", null);
            if (restart == false) {
                promise.resolve(true);
            } else {
                Log.d(TAG, "Speech to text restarting...");
                startSpeechToText(translate, speechToSpeech, playSound, languageArray, promise);
            }
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void config(ReadableMap options, Promise promise) {
        try {
            // An IllegalStateException from any of these closes is logged and setup continues. The
            // objects after the failing one in this block are then left as they are.
            try {
                if (speechConfig != null) {
                    speechConfig.close();
                }
                if (synthesizer != null) {
                    synthesizer.close();
                }
                if (connection != null) {
                    connection.close();
                }
                if (audioTrack != null) {
                    audioTrack.release();
                }
                if (reco != null) {
                    reco.recognizing.removeEventListener(intermediateResultEventHandler);
                    reco.recognized.removeEventListener(finalResultEventHandler);
                    reco.close();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            releaseMicrophoneStream();

            // key and region are read on every call. The optional keys below keep their previous
            // values when absent, except isCall, which falls back to false.
            key = options.getString("key");
            region = options.getString("region");
            if (options.hasKey("fromLanguage"))
                fromLanguage = options.getString("fromLanguage");
            if (options.hasKey("toLanguage"))
                toLanguage = options.getString("toLanguage");
            if (options.hasKey("speechLanguage"))
                speechLanguage = options.getString("speechLanguage");
            if (options.hasKey("toVoice"))
                toVoice = options.getString("toVoice");
            if (options.hasKey("isCall"))
                isCall = options.getBoolean("isCall");
            else
                isCall = false;

            // initialize speech recognizer and broadcaster
            speechConfig = SpeechConfig.fromSubscription(key, region);
            // One language drives both recognition and synthesis. Without speechLanguage the SDK's
            // own defaults apply.
            if (speechLanguage != null) {
                speechConfig.setSpeechRecognitionLanguage(speechLanguage);
                speechConfig.setSpeechSynthesisLanguage(speechLanguage);
            }
            if (toVoice != null)
                speechConfig.setSpeechSynthesisVoiceName(toVoice);

            // Runs on the thread delivering SDK events. languageArray is read when the event
            // fires, so it reflects whatever the last start method stored. With auto-detect
            // languages the payload is {"language":..., "text":...}; otherwise it is the plain
            // text.
            intermediateResultEventHandler = (o, speechRecognitionEventArgs) -> {
                final String intermediateResult = speechRecognitionEventArgs.getResult().getText();
                Log.i(TAG, "Intermediate result received: " + intermediateResult);
                content.add(intermediateResult);

                if (languageArray != null && languageArray.size() > 0) {
                    AutoDetectSourceLanguageResult languageResult = AutoDetectSourceLanguageResult.fromResult(speechRecognitionEventArgs.getResult());
                    String detectedLanguage = languageResult.getLanguage();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("language", detectedLanguage);
                        jsonObject.put("text", intermediateResult);
                        sendEvent(getReactApplicationContext(), "onSpeechRecognitionIntermediateResult", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    sendEvent(getReactApplicationContext(), "onSpeechRecognitionIntermediateResult", intermediateResult);
                }

                // Pairs with the add above, so the list's size is the same as on entry.
                content.remove(content.size() - 1);
            };

            // Drops results that are null or only whitespace, for example "  ", which trims to "".
            // Other results take the same plain-or-JSON form as intermediate results.
            finalResultEventHandler = (o, speechRecognitionEventArgs) -> {
                final String result = speechRecognitionEventArgs.getResult().getText();
                Log.i(TAG, "Final result received: " + result);
                if (result == null || result.trim().equals("")) {
                    // invalid result
                } else {
                    if (languageArray != null && languageArray.size() > 0) {
                        AutoDetectSourceLanguageResult languageResult = AutoDetectSourceLanguageResult.fromResult(speechRecognitionEventArgs.getResult());
                        String detectedLanguage = languageResult.getLanguage();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("language", detectedLanguage);
                            jsonObject.put("text", result);
                            sendEvent(getReactApplicationContext(), "onSpeechRecognitionFinalResult", jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sendEvent(getReactApplicationContext(), "onSpeechRecognitionFinalResult", result);
                    }
                    // translate is read when the event fires. The HTTP call then runs on this
                    // event thread and blocks it until the response arrives, and it settles the
                    // promise config captured.
                    if (translate) {
                        translate(result, speechToSpeech, playSound, promise);
                    }
                }
            };

            // A fresh single-thread executor and fresh runnables are made for each configuration.
            singleThreadExecutor = Executors.newSingleThreadExecutor();
            speakingRunnable = new SpeakingRunnable();
            getAudioRunnable = new GetAudioRunnable();

            // The buffer is twice the platform minimum for this format. At 24 kHz and 2 bytes per
            // mono sample, the stream needs 48,000 bytes per second of playback.
            audioTrack = new AudioTrack(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(24000)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    2 * AudioTrack.getMinBufferSize(
                            24000,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);

            // This output format matches the AudioTrack above, so SpeakingRunnable can copy bytes
            // straight from the stream to the track.
            speechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw24Khz16BitMonoPcm);
            // A null audio config gives the synthesizer no output device, so its audio is
            // delivered only through the result and read by SpeakingRunnable.
            synthesizer = new SpeechSynthesizer(speechConfig, null);
            // The connection is taken from the synthesizer and opened ahead of the first request,
            // so the first narration can skip connection setup.
            connection = Connection.fromSpeechSynthesizer(synthesizer);
            // Used only to format the numbers in the log lines below.
            Locale locale = getReactApplicationContext().getResources().getConfiguration().locale;

            connection.connected.addEventListener((o, speechSynthesisEventArgs) -> {
                System.out.println("Connection established.\n");
            });

            connection.disconnected.addEventListener((o, speechSynthesisEventArgs) -> {
                System.out.println("Disconnected.\n");
            });

            synthesizer.SynthesisStarted.addEventListener((o, speechSynthesisEventArgs) -> {
                System.out.println(String.format(locale, "Synthesis started. Result Id: %s.\n", speechSynthesisEventArgs.getResult().getResultId()));
                // Each handler closes its event arguments once it has read them, which frees their
                // native resources.
                speechSynthesisEventArgs.close();
            });

            synthesizer.Synthesizing.addEventListener((o, speechSynthesisEventArgs) -> {
                System.out.println(String.format(locale, "Synthesizing. received %d bytes.\n", speechSynthesisEventArgs.getResult().getAudioLength()));
                speechSynthesisEventArgs.close();
            });

            synthesizer.SynthesisCompleted.addEventListener((o, speechSynthesisEventArgs) -> {
                SpeechSynthesisResult result = speechSynthesisEventArgs.getResult();
                System.out.println("Synthesis finished.\n");
                System.out.println("\tFirst byte latency: " + result.getProperties().getProperty(PropertyId.SpeechServiceResponse_SynthesisFirstByteLatencyMs) + " ms.\n");
                System.out.println("\tFinish latency: " + result.getProperties().getProperty(PropertyId.SpeechServiceResponse_SynthesisFinishLatencyMs) + " ms.\n");
                speechSynthesisEventArgs.close();
            });

            synthesizer.SynthesisCanceled.addEventListener((o, speechSynthesisEventArgs) -> {
                String cancellationDetails = SpeechSynthesisCancellationDetails.fromResult(speechSynthesisEventArgs.getResult()).toString();
                System.out.println("Error synthesizing. Result ID: " + speechSynthesisEventArgs.getResult().getResultId() + ". Error detail: " + System.lineSeparator() + cancellationDetails + System.lineSeparator() + "Did you update the subscription info?");
                speechSynthesisEventArgs.close();
            });

            synthesizer.WordBoundary.addEventListener((o, speechSynthesisWordBoundaryEventArgs) -> {
                // The audio offset comes in 100-nanosecond ticks, so dividing by 10,000 gives
                // milliseconds: 15,000,000 ticks print as 1500 ms.
                System.out.println(String.format(locale, "Word boundary. Text offset %d, length %d; audio offset %d ms.\n", speechSynthesisWordBoundaryEventArgs.getTextOffset(), speechSynthesisWordBoundaryEventArgs.getWordLength(), speechSynthesisWordBoundaryEventArgs.getAudioOffset() / 10000));
            });

            if (connection == null) {
                promise.reject("Azure text to Speech pre Connect Error", "Please initialize the speech synthesizer first");
                return;
            }
            connection.openConnection(true);
            System.out.println("Opening connection.");

            promise.resolve(true);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            promise.reject("Azure config init error", e.getMessage());
        }
    }

    @ReactMethod
    public void getAudio(String text, ReadableMap options, Promise promise) {

        try {
            // Any narration in progress is stopped first. Setting speckingStopped makes its read
            // loop exit, and stop plus flush discards the audio already queued.
            if (synthesizing) {
                synthesizing = false;
                speckingStopped = true;
                audioTrack.stop();
                audioTrack.flush();
            }

            // With options, the config and synthesizer are rebuilt from them using MP3 output.
            // With null options, the existing synthesizer is reused and the file has no msgId.
            if (options != null) {
                if (synthesizer != null) {
                    speechConfig.close();
                    try {
                        // The stop future is not awaited, so closing goes ahead while the stop may
                        // still be in flight.
                        synthesizer.StopSpeakingAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        synthesizer.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (connection != null)
                        connection.close();
                }
                // All five keys are read with no presence check.
                msgId = options.getString("msgId");
                key = options.getString("key");
                region = options.getString("region");
                toVoice = options.getString("toVoice");
                speechLanguage = options.getString("speechLanguage");

                Log.d(TAG, "Voice name: " + toVoice);
                speechConfig = SpeechConfig.fromSubscription(key, region);
                speechConfig.setSpeechRecognitionLanguage(speechLanguage);
                speechConfig.setSpeechSynthesisLanguage(speechLanguage);
                speechConfig.setSpeechSynthesisVoiceName(toVoice);

                if (audioTrack != null) {
                    audioTrack.flush();
                    audioTrack.release();
                }

                audioTrack = new AudioTrack(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(24000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build(),
                        2 * AudioTrack.getMinBufferSize(
                                24000,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT),
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);

                // Unlike config and startTextToSpeech, this path uses MP3 output. The audio is
                // read only through the result stream and never reaches the AudioTrack.
                speechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Audio16Khz64KBitRateMonoMp3);
                synthesizer = new SpeechSynthesizer(speechConfig, null);
            }
            if (synthesizer == null) {
                if (promise != null) {
                    promise.reject("Azure Text to Speech Error", "Please initialize the speech synthesizer first");
                }
                return;
            }

            speckingStopped = false;
            // Captured now, so a later call that changes msgId cannot rename this call's file.
            // With null options it is null, and the concatenation below yields
            // "AzureSpeech-null.wav".
            String fileMsgId = options != null ? msgId : null;

            // Each call gets its own single thread, which ends after the call's work.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (audioSynchronizedObj) {
                            audioDownloadingStopped = false;
                        }
                        // A fixed folder under public external storage. It is created when it does
                        // not exist yet.
                        File downloadFolder = Environment.getExternalStoragePublicDirectory("Android/media/com.quadelia.trulinco/Trulinco/Trulinco Voice Notes");
                        Log.d(TAG, "External Storage Path => " + downloadFolder.getAbsolutePath());
                        if (!downloadFolder.exists()) {
                            try {
                                downloadFolder.mkdirs();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d(TAG, e.getMessage());
                            }
                        }

                        File wavFile = new File(downloadFolder, "AzureSpeech-" + fileMsgId + ".wav");
                        if (!wavFile.exists()) {
                            wavFile.createNewFile();
                        }

                        // Opening and then closing an output stream truncates an existing file to
                        // zero bytes before the new audio is saved over it.
                        FileOutputStream output = new FileOutputStream(wavFile);
                        output.close();

                        // get blocks this worker until the SDK returns a result, and the data
                        // stream over that result is then written out as a WAV file.
                        Future<SpeechSynthesisResult> task = synthesizer.StartSpeakingTextAsync(text);
                        SpeechSynthesisResult result = task.get();
                        AudioDataStream audioDataStream = AudioDataStream.fromResult(result);
                        audioDataStream.saveToWavFile(wavFile.getPath());
                        audioDataStream.close();

                        System.out.println("onAudioFileDownloaded Android ===>" + wavFile.getPath());
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("file", wavFile.getAbsolutePath());
                        jsonObject.put("msgId", fileMsgId);
                        sendEvent(getReactApplicationContext(), "onAudioFileDownloaded", new Gson().toJson(jsonObject));

                        // Resolves true only after the file has been written and the event
                        // emitted.
                        if (promise != null)
                            promise.resolve(true);
                    } catch (Exception ex) {
                        Log.e("Speech Synthesis Demo", "unexpected " + ex.getMessage());
                        ex.printStackTrace();
                        if (promise != null)
                            promise.resolve(false);
                    }
                }
            });
            // shutdown lets the queued task finish and then ends the thread, so each call's thread
            // lasts only as long as its work.
            executorService.shutdown();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (promise != null)
                promise.resolve(false);
        }

    }

    @ReactMethod
    public void isMicrophoneAvailable(Promise promise) {
        boolean available = true;
        MediaRecorder mediaRecorder = null;

        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The microphone is taken while a phone call is running
            if (audioManager.getMode() == AudioManager.MODE_IN_CALL && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                promise.resolve(false);
                return;
            }

            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

            // The probe writes to a fixed file name in the app cache directory, so each check
            // reuses the same file.
            mediaRecorder.setOutputFile(new File(context.getCacheDir(), "MediaUtil#micAvailTestFile").getAbsolutePath());

            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (Exception e) {
                available = false;
                Log.e(TAG, "Microphone check error 1: " + e.getMessage());
                e.printStackTrace();
            }

            // Releasing the recorder also stops the short probe recording, so nothing stays open
            // after a successful check.
            mediaRecorder.release();

        } catch (Exception e) {
            available = false;
            if (mediaRecorder != null)
                mediaRecorder.release();
            Log.e(TAG, "Microphone check error 2: " + e.getMessage());
            e.printStackTrace();
        }

        // Apart from the in-call early return, this is the one place the promise settles,
        // whichever branch ran.
        promise.resolve(available);
    }

    @ReactMethod
    public void isRecognizing(Promise promise) {
        // Reports the flag only. It can also be set directly through setRecognitionEnabled, so it
        // does not query the SDK.
        promise.resolve(recognitionEnabled);
    }

    /**
     * Not a bridge method. Any earlier player is stopped and released first, so only one sound
     * plays at a time.
     */
    public void playSound(String sound) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        mediaPlayer = MediaPlayer.create(getCurrentActivity(), Uri.parse(sound));
        mediaPlayer.start();
    }

    /**
     * Narrates the given text right away using the speech synthesizer
     */
    @ReactMethod
    public void quickNarration(String text, ReadableMap options, Promise promise) {
        // stop any ongoing text to speech narration/synthesis
        if (synthesizing) {
            // Same stop sequence as startTextToSpeech, so a streaming narration is cut off before
            // this one speaks.
            synthesizing = false;
            speckingStopped = true;
            audioTrack.stop();
            audioTrack.flush();
        }

        // With options, the config and synthesizer are rebuilt with MP3 output. The constructor
        // without an audio config sends the audio to the default speaker.
        if (options != null) {
            if (synthesizer != null) {
                speechConfig.close();
                synthesizer.close();
                if (connection != null)
                    connection.close();
            }
            key = options.getString("key");
            region = options.getString("region");
            toVoice = options.getString("toVoice");
            speechLanguage = options.getString("speechLanguage");

            Log.d(TAG, "Voice name: " + toVoice);
            speechConfig = SpeechConfig.fromSubscription(key, region);
            speechConfig.setSpeechRecognitionLanguage(speechLanguage);
            speechConfig.setSpeechSynthesisLanguage(speechLanguage);
            speechConfig.setSpeechSynthesisVoiceName(toVoice);

            if (audioTrack != null) {
                audioTrack.flush();
            }

            speechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Audio16Khz64KBitRateMonoMp3);
            synthesizer = new SpeechSynthesizer(speechConfig);

        }
        if (synthesizer == null) {
            if (promise != null) {
                promise.reject("Azure Text to Speech Error", "Please initialize the speech synthesizer first");
            }
            return;
        }

        SpeechSynthesizer speaker = null;
        try {
            Log.d(TAG, "Playing Audio using synthesizer");
            // Without options the module's synthesizer may have no audio output (config's and
            // startTextToSpeech's give their audio in the result), so one that speaks on the
            // speaker is made for this call, and closed when it ends.
            speaker = options != null ? synthesizer : new SpeechSynthesizer(speechConfig);
            // SpeakText blocks until synthesis and playback end, so the promise below resolves
            // only after the text has been spoken.
            SpeechSynthesisResult result = speaker.SpeakText(text);
            Log.d(TAG, "Synthesis Result==>" + result.getReason());
            // Completion and cancellation both emit onSynthesizingStopped with "true". The promise
            // resolves false if speaking threw.
            if (result.getReason() == ResultReason.SynthesizingAudioCompleted) {
                sendEvent(getReactApplicationContext(), "onSynthesizingStopped", "true");
            } else if (result.getReason() == ResultReason.Canceled) {
                String cancellationDetails = SpeechSynthesisCancellationDetails.fromResult(result).toString();
                sendEvent(getReactApplicationContext(), "onSynthesizingStopped", "true");
                Log.d(TAG, "Text to speech cancelled==> " + cancellationDetails);
            }
            // The result is closed on both branches. Reasons other than completion and
            // cancellation emit no event.
            result.close();
        } catch (Exception e) {
            Log.e("SpeechSDKDemo", "unexpected " + e.getMessage());
            if (promise != null)
                promise.resolve(false);
            return;
        } finally {
            if (speaker != null && speaker != synthesizer)
                speaker.close();
        }
        if (promise != null)
            promise.resolve(true);
    }

    @ReactMethod
    public void recognizeOnce(ReadableMap options, ReadableArray languageArray, Promise promise) {

        key = options.getString("key");
        region = options.getString("region");
        speechLanguage = options.getString("speechLanguage");
        this.languageArray = languageArray;
        // The earlier speechConfig is closed only when a synthesizer exists. The new config
        // carries no synthesis voice or output format.
        if (synthesizer != null) {
            // release the previous instance
            speechConfig.close();
        }

        // initialize speech recognizer and broadcaster
        speechConfig = SpeechConfig.fromSubscription(key, region);
        speechConfig.setSpeechRecognitionLanguage(speechLanguage);

        try {
            content.clear();
            audioInput = AudioConfig.fromStreamInput(createMicrophoneStream(isCall));
            if (languageArray != null && languageArray.size() > 0) {
                List<String> listLanguages = new ArrayList<String>();
                // Copies the JavaScript array into a Java list, so the SDK can auto-detect the
                // spoken language among the given candidates.
                for (int i = 0; i < languageArray.toArrayList().size(); i++) {
                    listLanguages.add(languageArray.getString(i));
                }
                AutoDetectSourceLanguageConfig autoDetectSourceLanguageConfig = AutoDetectSourceLanguageConfig.fromLanguages(listLanguages);
                reco = new SpeechRecognizer(speechConfig, autoDetectSourceLanguageConfig, audioInput);
            } else {
                reco = new SpeechRecognizer(speechConfig, audioInput);
            }
            reco.recognizing.addEventListener(intermediateResultEventHandler);
            SpeechRecognizer once = reco;
            Future<SpeechRecognitionResult> task = reco.recognizeOnceAsync();
            // The started event, the flag and the resolve all happen at once, before any speech is
            // heard. Results arrive later through events.
            sendEvent(getReactApplicationContext(), "onSpeechRecognitionStarted", null);
            recognitionEnabled = true;
            promise.resolve(true);
            setOnTaskCompletedListener(task, null, result -> {
                // Only RecognizedSpeech with non-blank text is emitted. NoMatch and Canceled
                // results send nothing but still go through the cleanup below.
                if (result.getReason() == ResultReason.RecognizedSpeech) {
                    String text = result.getText();
                    if (text != null && !text.trim().equals("")) {
                        if (languageArray != null && languageArray.size() > 0) {
                            AutoDetectSourceLanguageResult languageResult = AutoDetectSourceLanguageResult.fromResult(result);
                            String detectedLanguage = languageResult.getLanguage();
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("language", detectedLanguage);
                                jsonObject.put("text", text);
                                sendEvent(getReactApplicationContext(), "onSpeechRecognitionFinalResult", jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            sendEvent(getReactApplicationContext(), "onSpeechRecognitionFinalResult", text);
                        }
                    }
                }
                Log.i(TAG, "recognizeOnce stopped.");
                // Audio resources are released only if this recognizer is still the current one; a
                // stop or restart in between has released them and reported the stop.
                if (reco == once) {
                    reco.recognizing.removeEventListener(intermediateResultEventHandler);
                    if (audioInput != null) {
                        audioInput.close();
                    }
                    if (microphoneStream != null) {
                        releaseMicrophoneStream();
                    }
                    reco.close();
                    reco = null;
                    recognitionEnabled = false;
                    sendEvent(getReactApplicationContext(), "onSpeechRecognitionStopped", null);
                }
            });
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            promise.reject("Speech Recognition Start Error", e.getMessage());
        }
    }

    @ReactMethod
    public void setRecognitionEnabled(boolean recognitionEnabled) {
        this.recognitionEnabled = recognitionEnabled;
        Log.d(TAG, "Speech to text enabled manually");
    }

    @ReactMethod
    public void startSpeechToText(boolean isTranslate, boolean isSpeechToSpeech, boolean playSound, ReadableArray languageArray, Promise promise) {
        translate = isTranslate;
        speechToSpeech = isSpeechToSpeech;
        this.playSound = playSound;
        this.languageArray = languageArray;

        // A start while recognition runs becomes a stop with restart, and that stop calls back
        // here once recognitionEnabled is false.
        if (recognitionEnabled) {
            Log.e(TAG, "Speech to text already running");
            _stopSpeechToText(true, isTranslate, isSpeechToSpeech, playSound, languageArray, promise);
            return;
        }

        try {
            content.clear();
            audioInput = AudioConfig.fromStreamInput(createMicrophoneStream(isCall));

            if (languageArray != null && languageArray.size() > 0) {
                List<String> listLanguages = new ArrayList<String>();
                for (int i = 0; i < languageArray.toArrayList().size(); i++) {
                    listLanguages.add(languageArray.getString(i));
                }
                AutoDetectSourceLanguageConfig autoDetectSourceLanguageConfig = AutoDetectSourceLanguageConfig.fromLanguages(listLanguages);
                reco = new SpeechRecognizer(speechConfig, autoDetectSourceLanguageConfig, audioInput);
            } else {
                reco = new SpeechRecognizer(speechConfig, audioInput);
            }

            reco.recognizing.addEventListener(intermediateResultEventHandler);
            reco.recognized.addEventListener(finalResultEventHandler);
            // The started event, the flag and the resolve wait until the SDK confirms the start,
            // and a failed start rejects the promise instead. A stop called before then sees
            // recognitionEnabled false and resolves false.
            setOnTaskCompletedListener(reco.startContinuousRecognitionAsync(), promise, result -> {
                sendEvent(getReactApplicationContext(), "onSpeechRecognitionStarted", null);
                recognitionEnabled = true;
                promise.resolve(true);
            });
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            promise.reject("Speech Recognition Start Error", e.getMessage());
        }
    }

    @ReactMethod
    public void startSpeechTranslation(ReadableMap options, ReadableArray languageArray, Promise promise) {
        if (options.hasKey("sourceLanguage"))
            sourceLanguage = options.getString("sourceLanguage");
        if (options.hasKey("targetLanguage"))
            targetLanguage = options.getString("targetLanguage");
        this.languageArray = languageArray;

        try {
            content.clear();
            audioInput = AudioConfig.fromStreamInput(createMicrophoneStream(isCall));

            speechTranslationConfig = SpeechTranslationConfig.fromSubscription(key, region);
            speechTranslationConfig.setSpeechRecognitionLanguage(sourceLanguage);
            speechTranslationConfig.addTargetLanguage(targetLanguage);

            translationReco = new TranslationRecognizer(speechTranslationConfig, audioInput);

            // The payload is {"text": recognized text, "<language prefix>": translation}, one
            // entry per translation the SDK returns.
            translationReco.recognizing.addEventListener((o, speechRecognitionEventArgs) -> {
                final String intermediateResult = speechRecognitionEventArgs.getResult().getText();
                Log.i(TAG, "Intermediate result received: " + intermediateResult);
                content.add(intermediateResult);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("text", intermediateResult);
                    for (Map.Entry<String, String> entry : speechRecognitionEventArgs.getResult().getTranslations().entrySet()) {
                        String language = entry.getKey();
                        // Only the part before the first hyphen is kept as the payload key:
                        // "fr-FR" becomes "fr" and "zh-Hans" becomes "zh", while "de" stays "de".
                        String[] languageParts = language.split("-");
                        if (languageParts.length > 0) {
                            language = languageParts[0];
                        }
                        String translation = entry.getValue();
                        jsonObject.put(language, translation);
                    }
                    sendEvent(getReactApplicationContext(), "onSpeechRecognitionIntermediateResult", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                content.remove(content.size() - 1);
            });

            // Unlike the continuous handler from config, this one emits blank final results too.
            // It builds the same payload shape as the intermediate listener.
            translationReco.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
                final String result = speechRecognitionEventArgs.getResult().getText();
                Log.i(TAG, "Final result received: " + result);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("text", result);
                    for (Map.Entry<String, String> entry : speechRecognitionEventArgs.getResult().getTranslations().entrySet()) {
                        String language = entry.getKey();
                        String[] languageParts = language.split("-");
                        if (languageParts.length > 0) {
                            language = languageParts[0];
                        }
                        String translation = entry.getValue();
                        jsonObject.put(language, translation);
                    }
                    sendEvent(getReactApplicationContext(), "onSpeechRecognitionFinalResult", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });

            // Started event, flag and resolve follow the same confirmed-start rule as
            // startSpeechToText.
            setOnTaskCompletedListener(translationReco.startContinuousRecognitionAsync(), promise, result -> {
                sendEvent(getReactApplicationContext(), "onSpeechRecognitionStarted", null);
                recognitionEnabled = true;
                promise.resolve(true);
            });
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            promise.reject("Speech Recognition Start Error", e.getMessage());
        }

    }

    @ReactMethod
    public void startTextToSpeech(String text, ReadableMap options, Promise promise) {
        speckingStopped = false;
        try {
            if (synthesizing) {
                synthesizing = false;
                speckingStopped = true;
                audioTrack.stop();
                audioTrack.flush();
            }
            // With options, the config, the AudioTrack and the synthesizer are rebuilt with raw 24
            // kHz PCM output, so the new track and the synthesizer agree on format.
            if (options != null) {
                if (synthesizer != null) {
                    speechConfig.close();
                    synthesizer.close();
                    if (connection != null)
                        connection.close();
                }
                key = options.getString("key");
                region = options.getString("region");
                toVoice = options.getString("toVoice");
                speechLanguage = options.getString("speechLanguage");

                Log.d(TAG, "Voice name: " + toVoice);
                speechConfig = SpeechConfig.fromSubscription(key, region);
                speechConfig.setSpeechRecognitionLanguage(speechLanguage);
                speechConfig.setSpeechSynthesisLanguage(speechLanguage);
                speechConfig.setSpeechSynthesisVoiceName(toVoice);

                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack.flush();
                }

                audioTrack = new AudioTrack(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(24000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build(),
                        2 * AudioTrack.getMinBufferSize(
                                24000,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT),
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);

                speechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw24Khz16BitMonoPcm);
                if (synthesizer != null)
                    synthesizer.close();
                synthesizer = new SpeechSynthesizer(speechConfig, null);
            }
            if (synthesizer == null) {
                if (promise != null) {
                    promise.reject("Azure Text to Speech Error", "Please initialize the speech synthesizer first");
                }
                return;
            }
            // Each call gets a fresh runnable, so narrations do not share state through the
            // runnable. They run one at a time on the one single-thread executor, so a narration
            // starts only after the one it stopped has ended.
            if (singleThreadExecutor == null)
                singleThreadExecutor = Executors.newSingleThreadExecutor();
            speakingRunnable = new SpeakingRunnable();
            speakingRunnable.setContent(text);
            singleThreadExecutor.execute(speakingRunnable);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        // Resolves as soon as the narration is queued, not when it finishes. The end is reported
        // through onSynthesizingStopped.
        if (promise != null)
            promise.resolve(true);
    }

    @ReactMethod
    public void stopSpeechToText(Promise promise) {
        // With restart false, the mode arguments and the null language array are never read.
        _stopSpeechToText(false, false, false, false, null, promise);
    }

    @ReactMethod
    public void stopSynthesizing() {
        if (synthesizer != null && synthesizing) {
            synthesizing = false;
            speckingStopped = true;
            audioTrack.stop();
            audioTrack.flush();
            sendEvent(getReactApplicationContext(), "onSynthesizingStopped", "false");
        }
    }

    @Override
    public String getName() {
        // The module name under which JavaScript looks this module up.
        return "AzureSpeechToTextModule";
    }

    /**
     * Streams one text through the module's synthesizer into the shared AudioTrack. It checks
     * speckingStopped between chunks so a stop takes effect mid-stream.
     */
    class SpeakingRunnable implements Runnable {
        private String content;
        private AudioDataStream audioDataStream = null;

        @Override
        public void run() {
            try {
                // Starts playing to the speaker
                sendEvent(getReactApplicationContext(), "onSynthesizingStarted", "true");
                Log.d(TAG, "Playing Audio");
                // The track is started before any data is written, since in stream mode the audio
                // plays as it is written.
                audioTrack.play();
                // The only place synthesizing becomes true. Stop requests are honored only from
                // this point on.
                synthesizing = true;
                synchronized (speechSynchronizedObj) {
                    speckingStopped = false;
                }

                // The future completes once synthesis has started, so the stream can be read while
                // audio is still arriving.
                Future<SpeechSynthesisResult> task = synthesizer.StartSpeakingTextAsync(content);
                audioDataStream = AudioDataStream.fromResult(task.get());

                int sizeRead;
                // 2400 bytes hold 1200 16-bit samples, which is 50 ms of audio at 24 kHz.
                final int bufferSize = 2400;
                // Set the buffer size to hold the playing audio data
                byte[] buffer = new byte[bufferSize];
                do {
                    // The flag is checked under the lock before every read, so a stop request
                    // takes effect within one 50 ms chunk plus the read that is already under way.
                    synchronized (speechSynchronizedObj) {
                        if (speckingStopped)
                            break;
                    }
                    sizeRead = (int) audioDataStream.readData(buffer);

                    // A read of zero marks the end of the stream.
                    if (sizeRead == 0) {
                        break;
                    }
                    // Play out the audio
                    audioTrack.write(buffer, 0, sizeRead);
                } while (sizeRead > 0);

            } catch (IllegalStateException e) {
                Log.e("Speech Synthesis Exception", "unexpected " + e.getMessage());
                e.printStackTrace();
                sendEvent(getReactApplicationContext(), "onSynthesizingError", "false");
            } catch (ExecutionException e) {
                e.printStackTrace();
                sendEvent(getReactApplicationContext(), "onSynthesizingError", "false");
            } catch (InterruptedException e) {
                e.printStackTrace();
                sendEvent(getReactApplicationContext(), "onSynthesizingError", "false");
            } finally {
                // Release accumulating resources
                speckingStopped = true;
                if (audioDataStream != null) {
                    audioDataStream.close();
                    // The track is stopped only when a stream was opened. If a stop already
                    // cleared synthesizing, the stopped event below is skipped to avoid sending it
                    // twice.
                    audioTrack.stop();
                }
                if (synthesizing) {
                    synthesizing = false;
                    sendEvent(getReactApplicationContext(), "onSynthesizingStopped", "false");
                }
            }
        }

        /**
         * Must be called before the runnable is executed, since run reads the text from this
         * field.
         */
        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * Saves one text as a WAV file through the module's synthesizer. It reads msgId when it runs,
     * not when it is queued.
     */
    class GetAudioRunnable implements Runnable {
        private String content;
        private Promise promise;

        /**
         * setContent has to have been called first, because both the success path and the failure
         * path resolve the stored promise.
         */
        @Override
        public void run() {
            try {
                synchronized (audioSynchronizedObj) {
                    audioDownloadingStopped = false;
                }

                File downloadFolder = Environment.getExternalStoragePublicDirectory("Android/media/com.quadelia.trulinco/Trulinco/Trulinco Voice Notes");
                Log.d(TAG, "External Storage Path => " + downloadFolder.getAbsolutePath());

                if (!downloadFolder.exists()) {
                    try {
                        downloadFolder.mkdirs();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, e.getMessage());
                    }
                }

                // The file name takes msgId as it stands at run time, so a getAudio call made in
                // between changes it.
                File wavFile = new File(downloadFolder, "AzureSpeech-" + msgId + ".wav");
                if (!wavFile.exists()) {
                    wavFile.createNewFile();
                }

                FileOutputStream output = new FileOutputStream(wavFile);
                Future<SpeechSynthesisResult> task = synthesizer.StartSpeakingTextAsync(content);
                SpeechSynthesisResult result = task.get();
                AudioDataStream audioDataStream = AudioDataStream.fromResult(result);
                audioDataStream.saveToWavFile(wavFile.getPath());
                audioDataStream.close();

                System.out.println("onAudioFileDownloaded Android ===>" + wavFile.getPath());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("file", wavFile.getAbsolutePath());
                jsonObject.put("msgId", msgId);
                sendEvent(getReactApplicationContext(), "onAudioFileDownloaded", new Gson().toJson(jsonObject));

                promise.resolve(true);
            } catch (Exception ex) {
                Log.e("Speech Synthesis Demo", "unexpected " + ex.getMessage());
                ex.printStackTrace();
                promise.resolve(false);
            }
        }

        public void setContent(String content, Promise promise) {
            this.content = content;
            this.promise = promise;
        }
    }

    /**
     * Plain data holder for one word with its error type, accuracy score, duration and offset.
     */
    public class Word {
        public String word;
        public long duration;
        public long offset;

        public double accuracyScore;
        public String errorType;


        /**
         * The numeric fields are left at zero.
         */
        public Word(String wordInput, String errorTypeInput) {
            this.word = wordInput;
            this.errorType = errorTypeInput;
        }

        /**
         * Delegates to the shorter constructor and then fills in the score and timing fields.
         */
        public Word(String wordInput, String errorTypeInput, double accuracyScoreInput, long durationInput, long offsetInput) {
            this(wordInput, errorTypeInput);
            this.accuracyScore = accuracyScoreInput;
            this.duration = durationInput;
            this.offset = offsetInput;
        }
    }
}
