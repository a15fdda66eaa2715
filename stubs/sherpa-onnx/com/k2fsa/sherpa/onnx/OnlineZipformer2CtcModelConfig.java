/*
 * Stand-in for sherpa-onnx's Kotlin API class of the same name (com.k2fsa.sherpa.onnx), which names
 * a streaming Zipformer2 CTC model file. The stand-in recognizer runs no model, so the path is
 * accepted and not used.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineZipformer2CtcModelConfig {
    public void setModel(String model) {
    }
}
