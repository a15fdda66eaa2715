/* Falling blocks on a 10 x 20 well: 100/300/500/800 points for 1-4 lines, times the level. */
window.Game = (function () {
    var W = 10, H = 20, S = 20, g = { w: W * S + 100, h: H * S, help: '◀ ▶ 移动，▲ 旋转，▼ 加速，● 直接落下。' };
    var SHAPES = [[[0, 1], [1, 1], [2, 1], [3, 1]], [[0, 0], [1, 0], [0, 1], [1, 1]], [[1, 0], [0, 1], [1, 1], [2, 1]],
        [[0, 0], [0, 1], [1, 1], [2, 1]], [[2, 0], [0, 1], [1, 1], [2, 1]], [[1, 0], [2, 0], [0, 1], [1, 1]], [[0, 0], [1, 0], [1, 1], [2, 1]]];
    var COLORS = ['#7FD8FF', '#FFEC97', '#C5AAFF', '#8DA8FF', '#FFB86B', '#8EE6A0', '#FF8FA3'];
    var well, piece, following, wait, lines;
    function make() {
        var t = Math.floor(Math.random() * SHAPES.length);
        return { t: t, x: 3, y: 0, cells: SHAPES[t].map(function (c) { return c.slice(); }) };
    }
    function fits(p, dx, dy, cells) {
        return (cells || p.cells).every(function (c) {
            var x = p.x + c[0] + dx, y = p.y + c[1] + dy;
            return x >= 0 && x < W && y < H && (y < 0 || !well[y][x]);
        });
    }
    g.reset = function () {
        well = [];
        for (var y = 0; y < H; y++) well.push(new Array(W).fill(0));
        piece = make();
        following = make();
        wait = 0;
        lines = 0;
        g.score = 0;
        g.over = false;
    };
    function lock() {
        piece.cells.forEach(function (c) { if (piece.y + c[1] >= 0) well[piece.y + c[1]][piece.x + c[0]] = piece.t + 1; });
        var full = 0;
        for (var y = H - 1; y >= 0; y--) {
            if (well[y].every(Boolean)) { well.splice(y, 1); well.unshift(new Array(W).fill(0)); full++; y++; }
        }
        if (full) {
            g.score += [0, 100, 300, 500, 800][full] * (1 + Math.floor(lines / 10));
            lines += full;
        }
        piece = following;
        following = make();
        if (!fits(piece, 0, 0)) g.over = true;
    }
    function fall() {
        if (fits(piece, 0, 1)) piece.y++;
        else lock();
    }
    g.key = function (k) {
        if (k === 'left' && fits(piece, -1, 0)) piece.x--;
        if (k === 'right' && fits(piece, 1, 0)) piece.x++;
        if (k === 'down') fall();
        if (k === 'up' && piece.t !== 1) {
            var turned = piece.cells.map(function (c) { return [2 - c[1], c[0]]; });
            if (fits(piece, 0, 0, turned)) piece.cells = turned;
        }
        if (k === 'fire') { while (fits(piece, 0, 1)) piece.y++; lock(); }
    };
    g.step = function (dt) {
        wait += dt;
        if (wait >= Math.max(0.1, 0.7 - Math.floor(lines / 10) * 0.06)) { wait = 0; fall(); }
    };
    function cell(c, x, y, color) {
        c.fillStyle = color;
        c.fillRect(x + 1, y + 1, S - 2, S - 2);
    }
    g.draw = function (c) {
        c.fillStyle = '#241935';
        c.fillRect(0, 0, g.w, g.h);
        c.fillStyle = '#382748';
        c.fillRect(0, 0, W * S, H * S);
        for (var y = 0; y < H; y++) for (var x = 0; x < W; x++) if (well[y][x]) cell(c, x * S, y * S, COLORS[well[y][x] - 1]);
        piece.cells.forEach(function (p) { cell(c, (piece.x + p[0]) * S, (piece.y + p[1]) * S, COLORS[piece.t]); });
        c.fillStyle = '#FFFFFF';
        c.font = '14px sans-serif';
        c.fillText('下一个', W * S + 20, 24);
        following.cells.forEach(function (p) { cell(c, W * S + 20 + p[0] * S, 40 + p[1] * S, COLORS[following.t]); });
        c.fillStyle = '#FFFFFF';
        c.fillText('行数 ' + lines, W * S + 20, 120);
    };
    return g;
})();
