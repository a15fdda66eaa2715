/*
 * Document scan page: picks photos of pages, cleans each into a black-and-white page with
 * ScanEngine, and saves all pages as one PDF (A4 width) or a single page as JPG or PNG through
 * the export channel.
 */
(function () {
    var $ = Site.$, pages = [];

    async function scan(files) {
        pages = [];
        $('pages').textContent = '';
        $('pdf').disabled = true;
        for (var i = 0; i < files.length; i++) {
            Site.status('正在处理第 ' + (i + 1) + ' / ' + files.length + ' 页…');
            var canvas = ScanEngine.clean(Site.canvas(await Site.loadImage(files[i]), 2000), +$('strength').value);
            show(canvas, pages.push({ canvas: canvas, name: Site.stem(files[i].name) }) - 1);
        }
        Site.status(files.length ? '已处理 ' + files.length + ' 页。' : '');
        $('pdf').disabled = !pages.length;
    }
    $('photos').onchange = function () { scan(Array.prototype.slice.call(this.files || [])); };
    $('strength').onchange = function () { if ($('photos').files.length) scan(Array.prototype.slice.call($('photos').files)); };

    function show(canvas, index) {
        var figure = Site.el('figure'), img = Site.el('img'), row = Site.el('div', 'row');
        img.src = canvas.toDataURL('image/png');
        ['jpg', 'png'].forEach(function (format) {
            var button = Site.el('button', '', format.toUpperCase());
            button.onclick = async function () {
                var blob = await Site.blob(canvas, format === 'jpg' ? 'image/jpeg' : 'image/png', 0.92);
                OfflineExport.saveWithStatus(blob, pages[index].name + '-扫描.' + format);
            };
            row.append(button);
        });
        figure.append(img, Site.el('figcaption', '', '第 ' + (index + 1) + ' 页'), row);
        $('pages').append(figure);
    }

    $('pdf').onclick = async function () {
        var doc = await PDFLib.PDFDocument.create();
        this.disabled = true;
        try {
            for (var i = 0; i < pages.length; i++) {
                Site.status('正在生成 PDF：第 ' + (i + 1) + ' / ' + pages.length + ' 页…');
                var png = await Site.blob(pages[i].canvas, 'image/png');
                var image = await doc.embedPng(await png.arrayBuffer()), height = 595 * image.height / image.width;
                doc.addPage([595, height]).drawImage(image, { x: 0, y: 0, width: 595, height: height });
            }
            var blob = new Blob([await doc.save()], { type: 'application/pdf' });
            await OfflineExport.saveWithStatus(blob, pages[0].name + '-扫描.pdf');
        } catch (e) {
            Site.status('生成 PDF 失败：' + (e && e.message || e), true);
        }
        this.disabled = false;
    };
})();
