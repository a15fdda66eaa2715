/*
 * Turns a clip of 16-bit little-endian PCM audio, fed to the model at 16 kHz, into text with a
 * sherpa-onnx streaming Zipformer2 CTC model loaded from the app's assets. Each call builds a new
 * recognizer and stream and releases both before it returns. The method is synchronized, so only
 * one recognition runs at a time.
 */
package com.galsarex.toolkit;

import android.content.res.AssetManager;

import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;

public final class LocalSpeech {

    private LocalSpeech() {
    }

    public static synchronized String recognize(AssetManager assets, byte[] wave) throws Exception {
        // 8000 bytes is 4000 samples, or 0.25 s at 16 kHz; 5,760,000 bytes is 2,880,000 samples,
        // or 180 s. The length must be even because each sample takes two bytes.
        if (wave == null || wave.length < 8000 || wave.length > 5760000
                || wave.length % 2 != 0) {
            throw new IllegalArgumentException("音频长度不支持");
        }
        // The array has 9600 extra entries left at zero, which add 0.6 s of silence at 16 kHz
        // after the clip.
        float[] samples = new float[(wave.length / 2) + 9600];
        for (int index = 0; index < wave.length / 2; index++) {
            int low = wave[index * 2] & 255;
            int high = wave[index * 2 + 1];
            // The low byte is read unsigned and the high byte signed, then the value is cast to
            // short and divided by 32768. Bytes 0x00, 0x80 give −1.0 and bytes 0xFF, 0x7F give
            // about 0.99997.
            samples[index] = (short) (low | (high << 8)) / 32768f;
        }
        OnlineModelConfig model = new OnlineModelConfig();
        model.getZipformer2Ctc().setModel("asr/model.int8.onnx");
        model.setTokens("asr/tokens.txt");
        model.setModelingUnit("cjkchar");
        model.setNumThreads(2);
        OnlineRecognizerConfig config = new OnlineRecognizerConfig();
        config.setModelConfig(model);
        // With endpoint detection off, the whole clip is decoded as one utterance.
        config.setEnableEndpoint(false);
        OnlineRecognizer recognizer = new OnlineRecognizer(assets, config);
        try {
            OnlineStream stream = recognizer.createStream("");
            try {
                stream.acceptWaveform(samples, 16000);
                // Marks the end of input so that isReady stays true until all buffered frames are
                // decoded.
                stream.inputFinished();
                while (recognizer.isReady(stream)) {
                    // Thread.interrupted clears the flag and stops decoding. The finally blocks
                    // still release the stream and the recognizer.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    recognizer.decode(stream);
                }
                return recognizer.getResult(stream).getText().trim();
            } finally {
                stream.release();
            }
        } finally {
            recognizer.release();
        }
    }
}
