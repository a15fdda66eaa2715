/*
 * Image tools page: picks images, removes the background with MediaPipe selfie segmentation or
 * resizes/converts them, and saves each result as PNG, JPG or WEBP, or all of them as one ZIP,
 * through the export channel. The MediaPipe wasm, model and graph come from model-assets.json as
 * blob URLs, because only the listed vendor paths are served.
 */
(function () {
    var $ = Site.$, files = [], results = [], segmenter = null;
    var TYPES = { png: 'image/png', jpg: 'image/jpeg', webp: 'image/webp' };

    $('files').onchange = function () {
        files = Array.prototype.slice.call(this.files || []);
        $('picked').textContent = files.length ? '已选择 ' + files.length + ' 张' : '未选择图片';
        $('run').disabled = !files.length;
    };

    function bytes(text) {
        var raw = atob(text), out = new Uint8Array(raw.length);
        for (var i = 0; i < raw.length; i++) out[i] = raw.charCodeAt(i);
        return out;
    }

    async function loadSegmenter() {
        if (segmenter) return segmenter;
        Site.status('正在载入抠图模型…');
        var assets = await (await fetch('vendor/photo/model-assets.json')).json(), urls = {};
        Object.keys(assets).forEach(function (name) {
            urls[name] = URL.createObjectURL(new Blob([bytes(assets[name])],
                { type: /\.wasm$/.test(name) ? 'application/wasm' : 'application/octet-stream' }));
        });
        // Both loader variants (SIMD or not) are served by the one listed wasm_bin.js.
        var s = new SelfieSegmentation({ locateFile: function (name) {
            return /_wasm_bin\.js$/.test(name) ? 'vendor/photo/selfie_segmentation_solution_wasm_bin.js' : urls[name];
        } });
        s.setOptions({ modelSelection: 0 });
        await s.initialize();
        segmenter = s;
        return s;
    }

    // Keeps only the person: the mask is drawn first, then the picture inside it.
    async function cutOut(source) {
        var s = await loadSegmenter(), out = document.createElement('canvas');
        out.width = source.width;
        out.height = source.height;
        s.onResults(function (r) {
            var ctx = out.getContext('2d');
            ctx.clearRect(0, 0, out.width, out.height);
            ctx.drawImage(r.segmentationMask, 0, 0, out.width, out.height);
            ctx.globalCompositeOperation = 'source-in';
            ctx.drawImage(r.image, 0, 0, out.width, out.height);
            ctx.globalCompositeOperation = 'source-over';
        });
        await s.send({ image: source });
        return out;
    }

    function flatten(canvas) {
        var c = document.createElement('canvas'), ctx = c.getContext('2d');
        c.width = canvas.width;
        c.height = canvas.height;
        ctx.fillStyle = '#FFFFFF';
        ctx.fillRect(0, 0, c.width, c.height);
        ctx.drawImage(canvas, 0, 0);
        return c;
    }

    $('run').onclick = async function () {
        var mode = $('mode').value, format = $('format').value, edge = Math.max(0, $('edge').value | 0);
        var quality = Math.min(100, Math.max(10, $('quality').value | 0)) / 100;
        this.disabled = true;
        $('zip').disabled = true;
        results = [];
        $('results').textContent = '';
        try {
            for (var i = 0; i < files.length; i++) {
                Site.status('正在处理第 ' + (i + 1) + ' / ' + files.length + ' 张…');
                var canvas = Site.canvas(await Site.loadImage(files[i]), edge);
                if (mode === 'cut') canvas = await cutOut(canvas);
                if (format === 'jpg') canvas = flatten(canvas);
                var blob = await Site.blob(canvas, TYPES[format], quality);
                var name = Site.stem(files[i].name) + (mode === 'cut' ? '-抠图.' : '.') + format;
                show({ name: name, blob: blob });
            }
            Site.status('处理完成，共 ' + results.length + ' 张。');
        } catch (e) {
            Site.status('处理失败：' + (e && e.message || e), true);
        }
        this.disabled = false;
        $('zip').disabled = !results.length;
    };

    function show(item) {
        results.push(item);
        var figure = Site.el('figure'), img = Site.el('img'), save = Site.el('button', '', '保存');
        img.src = URL.createObjectURL(item.blob);
        img.alt = item.name;
        save.onclick = function () { OfflineExport.saveWithStatus(item.blob, item.name); };
        figure.append(img, Site.el('figcaption', '', item.name + ' · ' + Site.size(item.blob.size)), save);
        $('results').append(figure);
    }

    $('zip').onclick = async function () {
        OfflineExport.saveWithStatus(await zip(results), '图片-' + results.length + '张.zip');
    };

    function crc32(data) {
        var table = crc32.table, c = -1;
        if (!table) {
            table = crc32.table = [];
            for (var n = 0; n < 256; n++) {
                var v = n;
                for (var k = 0; k < 8; k++) v = v & 1 ? 0xEDB88320 ^ (v >>> 1) : v >>> 1;
                table[n] = v;
            }
        }
        for (var i = 0; i < data.length; i++) c = table[(c ^ data[i]) & 255] ^ (c >>> 8);
        return (c ^ -1) >>> 0;
    }

    // A stored (uncompressed) ZIP with UTF-8 names; images are already compressed.
    async function zip(items) {
        var parts = [], central = [], offset = 0, used = {}, encoder = new TextEncoder();
        for (var i = 0; i < items.length; i++) {
            var label = items[i].name;
            if (used[label]) label = (i + 1) + '-' + label;
            used[label] = true;
            var data = new Uint8Array(await items[i].blob.arrayBuffer()), name = encoder.encode(label), crc = crc32(data);
            var local = new DataView(new ArrayBuffer(30)), entry = new DataView(new ArrayBuffer(46));
            local.setUint32(0, 0x04034b50, true);
            local.setUint16(4, 20, true);
            local.setUint16(6, 0x800, true);
            local.setUint16(12, 0x21, true);
            local.setUint32(14, crc, true);
            local.setUint32(18, data.length, true);
            local.setUint32(22, data.length, true);
            local.setUint16(26, name.length, true);
            entry.setUint32(0, 0x02014b50, true);
            entry.setUint16(4, 20, true);
            entry.setUint16(6, 20, true);
            entry.setUint16(8, 0x800, true);
            entry.setUint16(14, 0x21, true);
            entry.setUint32(16, crc, true);
            entry.setUint32(20, data.length, true);
            entry.setUint32(24, data.length, true);
            entry.setUint16(28, name.length, true);
            entry.setUint32(42, offset, true);
            parts.push(local, name, data);
            central.push(entry, name);
            offset += 30 + name.length + data.length;
        }
        var size = central.reduce(function (sum, p) { return sum + p.byteLength; }, 0), end = new DataView(new ArrayBuffer(22));
        end.setUint32(0, 0x06054b50, true);
        end.setUint16(8, items.length, true);
        end.setUint16(10, items.length, true);
        end.setUint32(12, size, true);
        end.setUint32(16, offset, true);
        return new Blob(parts.concat(central, [end]), { type: 'application/zip' });
    }
})();
