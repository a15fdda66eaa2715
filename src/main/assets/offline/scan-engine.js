/*
 * Turns a photo of a page into a clean black-and-white page: grayscale, then an adaptive threshold
 * against the mean brightness around each pixel (integral image), so shadows and uneven light
 * become white paper and the writing becomes black.
 */
(function () {
    window.ScanEngine = {
        clean: function (canvas, strength) {
            var w = canvas.width, h = canvas.height, ctx = canvas.getContext('2d');
            var image = ctx.getImageData(0, 0, w, h), px = image.data;
            var gray = new Uint8Array(w * h), sum = new Float64Array((w + 1) * (h + 1));
            for (var i = 0, j = 0; i < gray.length; i++, j += 4) gray[i] = (px[j] * 299 + px[j + 1] * 587 + px[j + 2] * 114) / 1000;
            for (var y = 0; y < h; y++) {
                var row = 0;
                for (var x = 0; x < w; x++) {
                    row += gray[y * w + x];
                    sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + row;
                }
            }
            // Window of 1/16 of the longer side; a pixel darker than (1 - t) of its window mean is ink.
            var r = Math.max(4, Math.round(Math.max(w, h) / 32)), t = strength || 0.15;
            for (y = 0; y < h; y++) {
                var y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
                for (x = 0; x < w; x++) {
                    var x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1);
                    var area = (x1 - x0) * (y1 - y0);
                    var total = sum[y1 * (w + 1) + x1] - sum[y0 * (w + 1) + x1] - sum[y1 * (w + 1) + x0] + sum[y0 * (w + 1) + x0];
                    var v = gray[y * w + x] * area < total * (1 - t) ? 0 : 255, k = (y * w + x) * 4;
                    px[k] = px[k + 1] = px[k + 2] = v;
                    px[k + 3] = 255;
                }
            }
            ctx.putImageData(image, 0, 0);
            return canvas;
        }
    };
})();
