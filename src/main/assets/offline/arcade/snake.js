/* Snake on an 18 x 16 board: 10 points a food, so a full board is 2,860 points. */
window.Game = (function () {
    var C = 18, R = 16, S = 20, g = { w: C * S, h: R * S, help: '方向键或滑动转向，吃到果子 +10 分。' };
    var body, dir, turn, food, wait;
    g.reset = function () {
        body = [{ x: 8, y: 8 }, { x: 7, y: 8 }];
        dir = turn = { x: 1, y: 0 };
        wait = 0;
        g.score = 0;
        g.over = false;
        place();
    };
    function on(p) { return body.some(function (b) { return b.x === p.x && b.y === p.y; }); }
    function place() {
        var free = [];
        for (var y = 0; y < R; y++) for (var x = 0; x < C; x++) if (!on({ x: x, y: y })) free.push({ x: x, y: y });
        if (!free.length) g.over = true;
        else food = free[Math.floor(Math.random() * free.length)];
    }
    g.key = function (k) {
        var d = { left: { x: -1, y: 0 }, right: { x: 1, y: 0 }, up: { x: 0, y: -1 }, down: { x: 0, y: 1 } }[k];
        if (d && (d.x !== -dir.x || d.y !== -dir.y)) turn = d;
    };
    g.step = function (dt) {
        wait += dt;
        if (wait < Math.max(0.07, 0.16 - g.score / 5000)) return;
        wait = 0;
        dir = turn;
        var head = { x: body[0].x + dir.x, y: body[0].y + dir.y }, tail = body.pop();
        if (head.x < 0 || head.y < 0 || head.x >= C || head.y >= R || on(head)) { body.push(tail); g.over = true; return; }
        body.unshift(head);
        if (head.x === food.x && head.y === food.y) { body.push(tail); g.score += 10; place(); }
    };
    g.draw = function (c) {
        c.fillStyle = '#241935';
        c.fillRect(0, 0, g.w, g.h);
        c.fillStyle = '#FFEC97';
        c.beginPath();
        c.arc(food.x * S + S / 2, food.y * S + S / 2, S / 2 - 3, 0, 7);
        c.fill();
        body.forEach(function (b, i) {
            c.fillStyle = i ? '#C5AAFF' : '#FFFFFF';
            c.fillRect(b.x * S + 1, b.y * S + 1, S - 2, S - 2);
        });
    };
    return g;
})();
