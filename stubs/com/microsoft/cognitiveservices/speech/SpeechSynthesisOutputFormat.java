// Stand-in for the Azure Speech SDK (see SpeechSynthesizer.java): the stand-in encodes no MP3; every
// format gives 16-bit mono PCM at the format's sample rate.
package com.microsoft.cognitiveservices.speech;

public enum SpeechSynthesisOutputFormat {
    Raw24Khz16BitMonoPcm(24000), Audio16Khz64KBitRateMonoMp3(16000);

    final int sampleRate;

    SpeechSynthesisOutputFormat(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
