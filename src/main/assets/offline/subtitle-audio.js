/*
 * Audio for the subtitle tools: decodes a video's sound to 16 kHz mono 16-bit PCM, cuts it into
 * pieces at the quietest moments (each within the size a recognizer accepts) and base64-encodes
 * PCM for the channels.
 */
(function () {
    var RATE = 16000;
    window.SubtitleAudio = {
        RATE: RATE,
        // The browser resamples to the context's 16 kHz while decoding; channels are averaged.
        decode: async function (file) {
            var context = new OfflineAudioContext(1, RATE, RATE);
            var audio = await context.decodeAudioData(await file.arrayBuffer());
            var out = new Int16Array(audio.length), channels = [];
            for (var c = 0; c < audio.numberOfChannels; c++) channels.push(audio.getChannelData(c));
            for (var i = 0; i < out.length; i++) {
                var v = 0;
                for (c = 0; c < channels.length; c++) v += channels[c][i];
                v /= channels.length;
                out[i] = v < -1 ? -32768 : v > 1 ? 32767 : Math.round(v * 32767);
            }
            return out;
        },
        // Pieces of at most max seconds, cut at the quietest 0.1 s after min seconds; silent pieces are
        // skipped and short ones padded to 0.25 s. Each is {start, end, pcm} with times in seconds.
        pieces: function (pcm, min, max) {
            var frame = RATE / 10, result = [], at = 0;
            function energy(from) {
                var sum = 0;
                for (var i = from; i < from + frame && i < pcm.length; i++) sum += pcm[i] * pcm[i];
                return sum / frame;
            }
            while (at < pcm.length) {
                var end = pcm.length;
                if (end - at > max * RATE) {
                    var best = Infinity;
                    for (var f = at + min * RATE; f + frame <= at + max * RATE; f += frame) {
                        var e = energy(f);
                        if (e < best) { best = e; end = f + frame / 2; }
                    }
                }
                var part = pcm.subarray(at, end), loud = 0;
                for (var i = 0; i < part.length; i++) loud = Math.max(loud, Math.abs(part[i]));
                if (loud > 600) {
                    if (part.length < RATE / 4) { var padded = new Int16Array(RATE / 4); padded.set(part); part = padded; }
                    result.push({ start: at / RATE, end: end / RATE, pcm: part });
                }
                at = end;
            }
            return result;
        },
        base64: function (pcm) {
            var bytes = new Uint8Array(pcm.buffer, pcm.byteOffset, pcm.byteLength), text = '';
            for (var i = 0; i < bytes.length; i += 32768) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 32768));
            return btoa(text);
        }
    };
})();
