/*
 * Stand-in for sherpa-onnx's Kotlin API class OnlineModelConfig (com.k2fsa.sherpa.onnx). It keeps
 * the asset path of the token list, which the stand-in OnlineRecognizer reads; the modelling unit
 * and thread count are accepted and not used (the stand-in always emits one token at a time on
 * the calling thread).
 */
package com.k2fsa.sherpa.onnx;

public class OnlineModelConfig {
    private final OnlineZipformer2CtcModelConfig zipformer2Ctc = new OnlineZipformer2CtcModelConfig();
    String tokens = "";

    public OnlineZipformer2CtcModelConfig getZipformer2Ctc() {
        return zipformer2Ctc;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    public void setModelingUnit(String modelingUnit) {
    }

    public void setNumThreads(int numThreads) {
    }
}
