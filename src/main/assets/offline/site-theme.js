/* Small helpers shared by the offline tool pages: element lookup, status line, image and canvas helpers. */
(function () {
    var Site = window.Site = {};
    Site.$ = function (id) { return document.getElementById(id); };
    Site.el = function (tag, className, text) {
        var e = document.createElement(tag);
        if (className) e.className = className;
        if (text != null) e.textContent = text;
        return e;
    };
    // Shows one line of progress or outcome in the page's #status element.
    Site.status = function (text, bad) {
        var s = Site.$('status');
        if (!s) return;
        s.textContent = text || '';
        s.className = 'status' + (bad ? ' bad' : '');
    };
    Site.loadImage = function (file) { return createImageBitmap(file); };
    // Draws a bitmap into a new canvas whose longest side is at most edge (0 keeps the size).
    Site.canvas = function (image, edge) {
        var w = image.width, h = image.height, k = edge > 0 ? Math.min(1, edge / Math.max(w, h)) : 1;
        var c = document.createElement('canvas');
        c.width = Math.max(1, Math.round(w * k));
        c.height = Math.max(1, Math.round(h * k));
        c.getContext('2d').drawImage(image, 0, 0, c.width, c.height);
        return c;
    };
    Site.blob = function (canvas, type, quality) {
        return new Promise(function (resolve) { canvas.toBlob(resolve, type, quality); });
    };
    Site.stem = function (name) { return name.replace(/\.[^.]*$/, '') || '文件'; };
    Site.size = function (bytes) {
        return bytes < 1048576 ? Math.ceil(bytes / 1024) + ' KB' : (bytes / 1048576).toFixed(1) + ' MB';
    };
})();
