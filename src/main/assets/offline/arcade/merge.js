/* 2048 merge on a 4 x 4 board: each merge scores the new tile's value, so scores are multiples of 4. */
window.Game = (function () {
    var N = 4, S = 90, g = { w: N * S, h: N * S, help: '方向键或滑动移动，相同数字合成，合成的数字计入得分。' };
    var cells;
    g.reset = function () {
        cells = [];
        for (var i = 0; i < N * N; i++) cells.push(0);
        g.score = 0;
        g.over = false;
        spawn();
        spawn();
    };
    function spawn() {
        var free = [];
        cells.forEach(function (v, i) { if (!v) free.push(i); });
        if (free.length) cells[free[Math.floor(Math.random() * free.length)]] = Math.random() < 0.9 ? 2 : 4;
    }
    // Slides one line toward its start, merging equal neighbours once.
    function slide(line) {
        var values = line.filter(Boolean), out = [];
        for (var i = 0; i < values.length; i++) {
            if (values[i] === values[i + 1]) { out.push(values[i] * 2); g.score += values[i] * 2; i++; }
            else out.push(values[i]);
        }
        while (out.length < N) out.push(0);
        return out;
    }
    function lines(k) {
        var result = [];
        for (var a = 0; a < N; a++) {
            var line = [];
            for (var b = 0; b < N; b++) {
                var x = k === 'left' ? b : k === 'right' ? N - 1 - b : a, y = k === 'up' ? b : k === 'down' ? N - 1 - b : a;
                line.push(y * N + x);
            }
            result.push(line);
        }
        return result;
    }
    function movable() {
        for (var i = 0; i < N * N; i++) {
            if (!cells[i]) return true;
            if (i % N < N - 1 && cells[i] === cells[i + 1]) return true;
            if (i < N * (N - 1) && cells[i] === cells[i + N]) return true;
        }
        return false;
    }
    g.key = function (k) {
        if (k === 'fire') return;
        var moved = false;
        lines(k).forEach(function (line) {
            var after = slide(line.map(function (i) { return cells[i]; }));
            line.forEach(function (i, j) { if (cells[i] !== after[j]) moved = true; cells[i] = after[j]; });
        });
        if (moved) spawn();
        if (!movable()) g.over = true;
    };
    g.step = function () {};
    g.draw = function (c) {
        c.fillStyle = '#241935';
        c.fillRect(0, 0, g.w, g.h);
        c.textAlign = 'center';
        c.textBaseline = 'middle';
        cells.forEach(function (v, i) {
            var x = (i % N) * S, y = Math.floor(i / N) * S, level = v ? Math.log2(v) : 0;
            c.fillStyle = v ? 'hsl(' + (265 - level * 12) + ',70%,' + Math.max(45, 88 - level * 4) + '%)' : '#382748';
            c.fillRect(x + 5, y + 5, S - 10, S - 10);
            if (v) {
                c.fillStyle = level > 6 ? '#FFFFFF' : '#241935';
                c.font = 'bold ' + (v < 1000 ? 30 : 22) + 'px sans-serif';
                c.fillText(v, x + S / 2, y + S / 2);
            }
        });
    };
    return g;
})();
