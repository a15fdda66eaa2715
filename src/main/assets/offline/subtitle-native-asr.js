/*
 * Client of the native speech channel "bowen-subtitle-asr-v1" (only where the user agent carries
 * BowenToolkitNativeASR/1): warms the recognizer when the channel arrives, sends one PCM piece at a
 * time and resolves with the recognized text; cancel drops the piece in progress.
 */
(function () {
    var port = null, next = 1, waiting = {}, current = 0;
    window.addEventListener('message', function (event) {
        if (event.data !== 'bowen-subtitle-asr-v1' || !event.ports[0]) return;
        port = event.ports[0];
        port.onmessage = function (m) {
            var reply;
            try { reply = JSON.parse(m.data); } catch (e) { return; }
            var done = waiting[reply.id];
            delete waiting[reply.id];
            if (done) done(reply);
        };
        call({ op: 'warm' });
    });
    function call(message) {
        return new Promise(function (resolve) {
            message.id = next++;
            waiting[message.id] = resolve;
            port.postMessage(JSON.stringify(message));
        });
    }
    window.NativeASR = {
        supported: function () { return / BowenToolkitNativeASR\/1/.test(navigator.userAgent); },
        ready: function () { return !!port; },
        // pcm: Int16Array of 16 kHz mono, 0.25 to 19 s.
        recognize: async function (pcm) {
            var request = call({ op: 'pcm', pcm: SubtitleAudio.base64(pcm) });
            current = next - 1;
            var reply = await request;
            current = 0;
            if (reply.cancelled) throw new Error('已停止');
            if (!reply.ok) throw new Error('本机识别失败');
            return reply.result.text || '';
        },
        cancel: function () {
            if (!current || !waiting[current]) return;
            port.postMessage(JSON.stringify({ id: current, op: 'cancel' }));
            var done = waiting[current];
            delete waiting[current];
            done({ cancelled: true });
        }
    };
})();
