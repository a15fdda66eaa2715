/*
 * Client of the native export channel "bowen-offline-export-v1": save(blob, name) declares the
 * file, then sends it as base64 chunks of exactly 65,536 bytes (the last one the remainder) at each
 * offset the native side asks for, and resolves with the final status: done, fail, cancel or busy.
 */
(function () {
    var PART = 65536, port = null, next = 1, jobs = {};
    window.addEventListener('message', function (event) {
        if (event.data !== 'bowen-offline-export-v1' || !event.ports[0]) return;
        port = event.ports[0];
        port.onmessage = function (m) {
            var reply;
            try { reply = JSON.parse(m.data); } catch (e) { return; }
            if (jobs[reply.id]) jobs[reply.id](reply);
        };
    });

    function base64(buffer) {
        var bytes = new Uint8Array(buffer), text = '';
        for (var i = 0; i < bytes.length; i += 32768) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 32768));
        return btoa(text);
    }

    window.OfflineExport = {
        messages: { done: '已保存。', fail: '保存失败。', cancel: '已取消保存。', busy: '另一个文件正在保存，请稍候。', none: '保存通道未就绪，请稍后再试。' },
        save: function (blob, name, progress) {
            return new Promise(function (resolve) {
                if (!port) { resolve('none'); return; }
                var id = next++;
                jobs[id] = function (reply) {
                    if (reply.status !== 'part') {
                        delete jobs[id];
                        resolve(reply.status);
                        return;
                    }
                    if (progress) progress(reply.offset / blob.size);
                    blob.slice(reply.offset, reply.offset + PART).arrayBuffer().then(function (buffer) {
                        port.postMessage(JSON.stringify({ id: id, op: 'data', offset: reply.offset, chunk: base64(buffer) }));
                    }, function () {
                        port.postMessage(JSON.stringify({ id: id, op: 'error' }));
                    });
                };
                port.postMessage(JSON.stringify({ id: id, op: 'save', name: name, size: blob.size }));
            });
        },
        // Saves and shows the outcome on the page's status line.
        saveWithStatus: function (blob, name) {
            Site.status('正在保存 ' + name + '…');
            return this.save(blob, name, function (p) { Site.status('正在保存 ' + name + '… ' + Math.round(p * 100) + '%'); })
                .then(function (status) { Site.status(OfflineExport.messages[status] || status, status !== 'done'); return status; });
        }
    };
})();
