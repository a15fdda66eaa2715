/*
 * Stand-in for sherpa-onnx's Kotlin API class OnlineRecognizer (com.k2fsa.sherpa.onnx). The real
 * one runs a streaming ASR model through native code; this one runs no model. It reads the token
 * list named by the model config from the assets (one token a line) and decodes a stream in 10 ms
 * frames, 10 frames per decode call: frames whose RMS level reaches 0.02 are voiced, and each voiced
 * stretch (split every 250 ms, stretches under 30 ms dropped) becomes one token chosen from its
 * zero-crossing rate (pitch), mean level and length. Silence gives "", and different audio gives
 * different text. isReady stays true until every fed sample is decoded (the rest after
 * inputFinished too), then false.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OnlineRecognizer {
    private static final int CHUNK = 10, LONGEST = 25, SHORTEST = 3;
    private static final double VOICED = 0.02;
    private List<String> tokens = new ArrayList<>();

    public OnlineRecognizer(AssetManager assets, OnlineRecognizerConfig config) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                assets.open(config.modelConfig.tokens), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; )
                if (!line.trim().isEmpty()) tokens.add(line.trim());
        }
    }

    public OnlineStream createStream(String hotwords) {
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        int left = stream.samples.length - stream.position;
        return left >= stream.rate / 100 * CHUNK || stream.finished && left > 0;
    }

    public void decode(OnlineStream stream) {
        float[] wave = stream.samples;
        for (int n = 0; n < CHUNK && stream.position < wave.length; n++) {
            int start = stream.position, crossings = 0;
            int end = Math.min(start + stream.rate / 100, wave.length);
            double sum = 0;
            for (int i = start; i < end; i++) {
                sum += wave[i] * wave[i];
                if (i > start && (wave[i] >= 0) != (wave[i - 1] >= 0)) crossings++;
            }
            double level = Math.sqrt(sum / (end - start));
            stream.position = end;
            if (level >= VOICED) {
                stream.frames++;
                stream.loudness += level;
                stream.crossings += crossings;
            }
            if (stream.frames > 0 && (level < VOICED || stream.frames == LONGEST)) emit(stream);
        }
        if (stream.finished && stream.position == wave.length && stream.frames > 0) emit(stream);
    }

    // Pitch in 100 Hz steps (a 10 ms frame crosses zero twice per period, so c crossings are
    // c * 50 Hz), level in 3 dB steps, plus the stretch's length in frames.
    private void emit(OnlineStream stream) {
        if (stream.frames >= SHORTEST) {
            int pitch = stream.crossings / stream.frames / 2;
            int level = (int) Math.floor(20 * Math.log10(stream.loudness / stream.frames) / 3);
            int token = Math.floorMod(pitch * 31 + level * 7 + stream.frames, tokens.size());
            stream.text.append(tokens.get(token));
        }
        stream.frames = 0;
        stream.crossings = 0;
        stream.loudness = 0;
    }

    public OnlineRecognizerResult getResult(OnlineStream stream) {
        return new OnlineRecognizerResult(stream.text.toString());
    }

    public void release() {
        tokens = new ArrayList<>();
    }
}
