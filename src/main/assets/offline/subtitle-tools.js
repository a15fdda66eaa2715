/*
 * Subtitle tools page: picks a video, recognizes its audio on the device through the native speech
 * channel, lets the user edit the cues, saves SRT or ASS, burns the subtitles into an MP4 or WEBM,
 * and drives the paid cloud options through the "toolkit-subtitle-cloud-v1" channel in the order
 * the native side requires: capabilities, quote (approved in the native dialog), then for each batch
 * run and receipt_seen; recover reports the last cloud task.
 */
(function () {
    var $ = Site.$, file = null, pcm = null, cues = [], stopped = false;

    $('video-file').onchange = function () {
        file = this.files && this.files[0];
        pcm = null;
        if (!file) return;
        $('video-name').textContent = file.name;
        $('player').src = URL.createObjectURL(file);
        $('player').hidden = false;
        $('recognize').disabled = false;
    };

    async function audio() {
        if (!pcm) {
            Site.status('正在提取音频…');
            pcm = await SubtitleAudio.decode(file);
        }
        return pcm;
    }

    // ---- cues ----
    function stamp(seconds, comma) {
        var ms = Math.max(0, Math.round(seconds * 1000)), h = Math.floor(ms / 3600000), m = Math.floor(ms / 60000) % 60, s = Math.floor(ms / 1000) % 60;
        function two(n) { return (n < 10 ? '0' : '') + n; }
        return two(h) + ':' + two(m) + ':' + two(s) + (comma ? ',' : '.') + String(ms % 1000).padStart(3, '0');
    }
    function parse(text) {
        var m = /^(\d+):(\d{1,2}):(\d{1,2})(?:[.,](\d{1,3}))?$/.exec(text.trim());
        return m ? +m[1] * 3600 + +m[2] * 60 + +m[3] + (m[4] ? +m[4].padEnd(3, '0') / 1000 : 0) : NaN;
    }
    function draw() {
        $('cues').textContent = '';
        cues.forEach(function (cue, i) {
            var li = Site.el('li'), start = Site.el('input'), end = Site.el('input'), drop = Site.el('button', '', '删除'), text = Site.el('textarea');
            start.value = stamp(cue.start, true);
            end.value = stamp(cue.end, true);
            text.value = cue.text;
            function time(input, key) {
                input.onchange = function () {
                    var v = parse(input.value);
                    input.classList.toggle('bad', isNaN(v));
                    if (!isNaN(v)) cue[key] = v;
                };
            }
            time(start, 'start');
            time(end, 'end');
            start.onfocus = function () { $('player').currentTime = cue.start; };
            text.oninput = function () { cue.text = text.value; };
            drop.onclick = function () { cues.splice(i, 1); draw(); };
            li.append(start, end, drop, text);
            $('cues').append(li);
        });
    }
    function sorted() {
        return cues.filter(function (c) { return c.text.trim() && c.end > c.start; }).sort(function (a, b) { return a.start - b.start; });
    }
    $('add').onclick = function () {
        var at = $('player').currentTime || (cues.length ? cues[cues.length - 1].end : 0);
        cues.push({ start: at, end: at + 2, text: '' });
        cues.sort(function (a, b) { return a.start - b.start; });
        draw();
    };

    function srt() {
        return sorted().map(function (c, i) { return (i + 1) + '\n' + stamp(c.start, true) + ' --> ' + stamp(c.end, true) + '\n' + c.text.trim() + '\n'; }).join('\n');
    }
    function ass() {
        function t(s) { return stamp(s).slice(1, -1); }
        return '[Script Info]\nScriptType: v4.00+\nPlayResX: 1280\nPlayResY: 720\n\n[V4+ Styles]\n' +
            'Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n' +
            'Style: Default,Noto Sans CJK SC,48,&H00FFFFFF,&H00FFFFFF,&H00000000,&H64000000,0,0,0,0,100,100,0,0,1,2,0,2,20,20,30,1\n\n[Events]\n' +
            'Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n' +
            sorted().map(function (c) { return 'Dialogue: 0,' + t(c.start) + ',' + t(c.end) + ',Default,,0,0,0,,' + c.text.trim().replace(/\r?\n/g, '\\N'); }).join('\n') + '\n';
    }
    function name(ext) { return (file ? Site.stem(file.name) : '字幕') + '.' + ext; }
    function saveText(text, ext) {
        if (!sorted().length) { Site.status('还没有字幕可保存。', true); return; }
        OfflineExport.saveWithStatus(new Blob([text], { type: 'text/plain' }), name(ext));
    }
    $('save-srt').onclick = function () { saveText(srt(), 'srt'); };
    $('save-ass').onclick = function () { saveText('\ufeff' + ass(), 'ass'); };

    $('burn').onclick = async function () {
        if (!file || !sorted().length) { Site.status('请先选择视频并准备字幕。', true); return; }
        var format = $('burn-format').value;
        this.disabled = true;
        Site.status('正在准备烧录…');
        try {
            var blob = await SubtitleRender.burn(file, sorted(), format, function (p) { Site.status('正在烧录字幕… ' + Math.round(p * 100) + '%'); });
            await OfflineExport.saveWithStatus(blob, Site.stem(file.name) + '-字幕.' + format);
        } catch (e) {
            Site.status('烧录失败：' + (e && e.message || e), true);
        }
        this.disabled = false;
    };

    // ---- on-device recognition ----
    $('recognize').onclick = async function () {
        if (!NativeASR.supported() || !NativeASR.ready()) { Site.status('此环境暂不支持本机识别。', true); return; }
        stopped = false;
        this.disabled = true;
        $('stop').hidden = false;
        try {
            var pieces = SubtitleAudio.pieces(await audio(), 2, 8);
            if (!pieces.length) throw new Error('没有听到声音');
            cues = [];
            for (var i = 0; i < pieces.length && !stopped; i++) {
                Site.status('正在本机识别 ' + (i + 1) + ' / ' + pieces.length + '…');
                var text = (await NativeASR.recognize(pieces[i].pcm)).trim();
                if (text) { cues.push({ start: pieces[i].start, end: pieces[i].end, text: text }); draw(); }
            }
            Site.status(stopped ? '已停止，保留已识别的 ' + cues.length + ' 条。' : '识别完成，共 ' + cues.length + ' 条字幕。');
        } catch (e) {
            if (stopped) Site.status('已停止，保留已识别的 ' + cues.length + ' 条。');
            else Site.status('识别失败：' + (e && e.message || e), true);
        }
        draw();
        this.disabled = false;
        $('stop').hidden = true;
    };
    $('stop').onclick = function () { stopped = true; NativeASR.cancel(); };

    // ---- cloud ----
    var cloudPort = null, cloudNext = 1, cloudWaiting = {};
    window.addEventListener('message', function (event) {
        if (event.data !== 'toolkit-subtitle-cloud-v1' || !event.ports[0]) return;
        cloudPort = event.ports[0];
        cloudPort.onmessage = function (m) {
            var reply;
            try { reply = JSON.parse(m.data); } catch (e) { return; }
            var done = cloudWaiting[reply.id];
            delete cloudWaiting[reply.id];
            if (done) done(reply);
        };
    });
    function cloud(message) {
        return new Promise(function (resolve) {
            if (!cloudPort) { resolve({ ok: false, error: '云端通道未就绪。' }); return; }
            message.id = cloudNext++;
            cloudWaiting[message.id] = resolve;
            cloudPort.postMessage(JSON.stringify(message));
        });
    }
    function note(text) { $('cloud-note').textContent = text; }

    $('cloud-check').onclick = async function () {
        var r = await cloud({ op: 'capabilities' });
        if (!r.ok) { note(r.error); return; }
        note(r.data.notice);
        $('cloud-asr').disabled = !r.data.asr;
        $('cloud-translate').disabled = !r.data.translation;
        $('cloud-recover').disabled = !r.data.receipt_lookup;
    };

    // Quotes the batches, then sends them in order, confirming each receipt before the next batch.
    async function paid(tool, target, batches, send, apply) {
        if (batches.length > 60) { note('一次最多发送 60 批（识别约 12 分钟），请分段处理。'); return; }
        var q = await cloud({ op: 'quote', tool: tool, target: target, counts: batches.map(function (b) { return b.counts; }) });
        if (!q.ok) { note(q.error); return; }
        for (var i = 0; i < batches.length; i++) {
            note('云端处理中 ' + (i + 1) + ' / ' + batches.length + '…');
            var message = { op: 'run', tool: tool, grant: q.data.grant, index: i };
            send(message, batches[i]);
            var r = await cloud(message);
            if (!r.ok) { note(r.error); return; }
            apply(r.data, batches[i]);
            draw();
            var seen = await cloud({ op: 'receipt_seen', receipt_id: r.data.receipt_id });
            if (!seen.ok) { note(seen.error); return; }
        }
        note('云端处理完成，本次共扣 ' + units(r.data.total_charged_units) + ' 潼币。');
    }
    function units(quanta) { return (Number(quanta) / 36e12).toFixed(12).replace(/\.?0+$/, ''); }

    $('cloud-asr').onclick = async function () {
        if (!file) { note('请先选择视频。'); return; }
        // 12 s pieces at most: 384,000 bytes of 16 kHz 16-bit PCM per batch.
        var pieces = SubtitleAudio.pieces(await audio(), 4, 12).map(function (p) { return { piece: p, counts: [p.pcm.length * 2] }; });
        if (!pieces.length) { note('没有听到声音。'); return; }
        cues = [];
        await paid('asr', '', pieces, function (message, b) { message.pcm = SubtitleAudio.base64(b.piece.pcm); }, function (data, b) {
            (data.cues || []).forEach(function (c) {
                cues.push({ start: b.piece.start + c.start / 1000, end: b.piece.start + c.end / 1000, text: String(c.text || '') });
            });
        });
    };

    $('cloud-translate').onclick = async function () {
        var list = sorted(), batches = [], batch = null;
        if (!list.length) { note('还没有字幕可翻译。'); return; }
        // The native plan takes at most 200 texts and 4,000 characters per batch.
        list.forEach(function (cue) {
            var size = Array.from(cue.text.trim()).length;
            if (!batch || batch.cues.length >= 200 || batch.size + size > 4000) batches.push(batch = { cues: [], counts: [], size: 0 });
            batch.cues.push(cue);
            batch.counts.push(size);
            batch.size += size;
        });
        await paid('translation', $('cloud-target').value, batches, function (message, b) {
            message.texts = b.cues.map(function (c) { return c.text.trim(); });
        }, function (data, b) {
            b.cues.forEach(function (cue, i) { cue.text = cue.text.trim() + '\n' + data.translations[i]; });
        });
    };

    var STATES = { paid: '已完成并扣费', paid_result_expired: '已扣费，结果已过期', released: '已释放，未扣费', not_launched: '未开始，未扣费' };
    $('cloud-recover').onclick = async function () {
        var r = await cloud({ op: 'recover' });
        if (!r.ok) { note(r.error); return; }
        if (r.data.state === 'none') { note('没有待核对的云端任务。'); return; }
        if (!STATES[r.data.state]) { note('上次云端任务仍在处理，请稍后再查询。'); return; }
        var seen = await cloud({ op: 'receipt_seen', receipt_id: r.data.receipt_id });
        note('上次云端任务：' + STATES[r.data.state] + (r.data.charge_quanta ? '，扣 ' + units(r.data.charge_quanta) + ' 潼币' : '') +
            (seen.ok ? '。已确认。' : '。' + seen.error));
    };
    draw();
})();
