/*
 * Stand-in for sherpa-onnx's Kotlin API class OnlineRecognizerResult (com.k2fsa.sherpa.onnx): the
 * text the stand-in OnlineRecognizer has decoded from a stream so far.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerResult {
    private final String text;

    OnlineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
