/*
 * Stand-in for sherpa-onnx's Kotlin API class OnlineStream (com.k2fsa.sherpa.onnx), which in the
 * real library holds a native stream. It keeps the samples fed to it, how far the stand-in
 * OnlineRecognizer has decoded them, the open voiced stretch and the text so far.
 */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public class OnlineStream {
    float[] samples = new float[0];
    int rate = 16000, position;
    boolean finished;
    final StringBuilder text = new StringBuilder();
    // The open voiced stretch: its frame count, summed frame loudness and zero crossings.
    int frames, crossings;
    double loudness;

    public void acceptWaveform(float[] wave, int sampleRate) {
        int start = samples.length;
        samples = Arrays.copyOf(samples, start + wave.length);
        System.arraycopy(wave, 0, samples, start, wave.length);
        rate = sampleRate;
    }

    public void inputFinished() {
        finished = true;
    }

    public void release() {
        samples = new float[0];
    }
}
