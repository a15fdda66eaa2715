/*
 * PDF tools page: collects PDFs and images in a list the user orders, merges them with pdf-lib
 * into one PDF (each image on its own page) and saves it through the export channel.
 */
(function () {
    var $ = Site.$, items = [];

    function add(list) {
        items = items.concat(Array.prototype.slice.call(list || []));
        draw();
    }
    $('pdfs').onchange = function () { add(this.files); this.value = ''; };
    $('images').onchange = function () { add(this.files); this.value = ''; };

    function draw() {
        $('list').textContent = '';
        items.forEach(function (file, i) {
            var li = Site.el('li'), up = Site.el('button', '', '↑'), down = Site.el('button', '', '↓'), drop = Site.el('button', '', '移除');
            up.disabled = i === 0;
            down.disabled = i === items.length - 1;
            up.onclick = function () { move(i, i - 1); };
            down.onclick = function () { move(i, i + 1); };
            drop.onclick = function () { items.splice(i, 1); draw(); };
            li.append(Site.el('span', '', (i + 1) + '.'), Site.el('span', 'name', file.name), Site.el('span', 'hint', Site.size(file.size)), up, down, drop);
            $('list').append(li);
        });
        $('empty').hidden = items.length > 0;
        $('merge').disabled = !items.length;
    }

    function move(from, to) {
        items.splice(to, 0, items.splice(from, 1)[0]);
        draw();
    }

    function isPdf(file) { return file.type === 'application/pdf' || /\.pdf$/i.test(file.name); }

    async function embedImage(doc, file) {
        var bytes = await file.arrayBuffer();
        if (file.type === 'image/jpeg') return doc.embedJpg(bytes);
        if (file.type === 'image/png') return doc.embedPng(bytes);
        // Other image types go through a canvas as PNG.
        var png = await Site.blob(Site.canvas(await Site.loadImage(file), 0), 'image/png');
        return doc.embedPng(await png.arrayBuffer());
    }

    $('merge').onclick = async function () {
        var PDFDocument = PDFLib.PDFDocument, doc = await PDFDocument.create();
        this.disabled = true;
        try {
            for (var i = 0; i < items.length; i++) {
                Site.status('正在合并第 ' + (i + 1) + ' / ' + items.length + ' 个文件…');
                if (isPdf(items[i])) {
                    var source = await PDFDocument.load(await items[i].arrayBuffer(), { ignoreEncryption: true });
                    (await doc.copyPages(source, source.getPageIndices())).forEach(function (page) { doc.addPage(page); });
                } else {
                    // Images get an A4-wide page (595 pt) with their own aspect ratio.
                    var image = await embedImage(doc, items[i]), height = 595 * image.height / image.width;
                    doc.addPage([595, height]).drawImage(image, { x: 0, y: 0, width: 595, height: height });
                }
            }
            var blob = new Blob([await doc.save()], { type: 'application/pdf' });
            await OfflineExport.saveWithStatus(blob, ($('name').value.trim() || '合并文档') + '.pdf');
        } catch (e) {
            Site.status('合并失败：' + (e && e.message || e), true);
        }
        this.disabled = false;
    };
})();
