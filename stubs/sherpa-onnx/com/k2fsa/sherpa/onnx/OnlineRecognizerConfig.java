/*
 * Stand-in for sherpa-onnx's Kotlin API class OnlineRecognizerConfig (com.k2fsa.sherpa.onnx). It
 * carries the model config to the stand-in OnlineRecognizer. Endpoint detection is accepted and
 * not used: the stand-in decodes everything it is fed as one utterance.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerConfig {
    OnlineModelConfig modelConfig = new OnlineModelConfig();

    public void setModelConfig(OnlineModelConfig modelConfig) {
        this.modelConfig = modelConfig;
    }

    public void setEnableEndpoint(boolean enableEndpoint) {
    }
}
