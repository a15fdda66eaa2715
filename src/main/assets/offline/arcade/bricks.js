/* Brick breaker: 10 points a brick (the rank rule wants multiples of 10), three balls, a new wall after each clear. */
window.Game = (function () {
    var g = { w: 360, h: 480, help: '左右键或拖动移动挡板，点击或空格发球，每块砖 +10 分。' };
    var COLS = 8, ROWS = 6, BW = 45, BH = 16, paddle, ball, bricks, lives, level, held;
    function wall() {
        bricks = [];
        for (var r = 0; r < ROWS; r++) for (var c = 0; c < COLS; c++) bricks.push({ x: c * BW, y: 50 + r * BH, alive: true, row: r });
    }
    function serve() {
        held = true;
        ball = { x: paddle.x, y: 440, vx: 0, vy: 0 };
    }
    g.reset = function () {
        paddle = { x: 180, w: 70, move: 0 };
        lives = 3;
        level = 1;
        g.score = 0;
        g.over = false;
        wall();
        serve();
    };
    g.key = function (k) {
        if (k === 'left') paddle.x -= 30;
        if (k === 'right') paddle.x += 30;
        if (k === 'fire' && held) {
            held = false;
            var speed = 260 + level * 30;
            ball.vx = speed * 0.6;
            ball.vy = -speed * 0.8;
        }
        paddle.x = Math.max(paddle.w / 2, Math.min(g.w - paddle.w / 2, paddle.x));
    };
    g.point = function (p) { paddle.x = Math.max(paddle.w / 2, Math.min(g.w - paddle.w / 2, p.x)); };
    g.step = function (dt) {
        if (held) { ball.x = paddle.x; return; }
        ball.x += ball.vx * dt;
        ball.y += ball.vy * dt;
        if (ball.x < 6 || ball.x > g.w - 6) { ball.vx = -ball.vx; ball.x = Math.max(6, Math.min(g.w - 6, ball.x)); }
        if (ball.y < 6) { ball.vy = Math.abs(ball.vy); }
        if (ball.vy > 0 && ball.y > 446 && ball.y < 460 && Math.abs(ball.x - paddle.x) < paddle.w / 2 + 6) {
            var speed = Math.hypot(ball.vx, ball.vy), angle = (ball.x - paddle.x) / (paddle.w / 2) * 1.1;
            ball.vx = speed * Math.sin(angle);
            ball.vy = -speed * Math.cos(angle);
        }
        if (ball.y > g.h) {
            if (--lives <= 0) { g.over = true; return; }
            serve();
        }
        bricks.forEach(function (b) {
            if (b.alive && ball.x > b.x && ball.x < b.x + BW && ball.y > b.y && ball.y < b.y + BH) {
                b.alive = false;
                ball.vy = -ball.vy;
                g.score += 10;
            }
        });
        if (!bricks.some(function (b) { return b.alive; })) { level++; wall(); serve(); }
    };
    g.draw = function (c) {
        c.fillStyle = '#241935';
        c.fillRect(0, 0, g.w, g.h);
        bricks.forEach(function (b) {
            if (!b.alive) return;
            c.fillStyle = 'hsl(' + (260 + b.row * 14) + ',70%,72%)';
            c.fillRect(b.x + 2, b.y + 2, BW - 4, BH - 4);
        });
        c.fillStyle = '#FFEC97';
        c.fillRect(paddle.x - paddle.w / 2, 450, paddle.w, 10);
        c.beginPath();
        c.arc(ball.x, ball.y, 6, 0, 7);
        c.fillStyle = '#FFFFFF';
        c.fill();
        c.fillText('♥ ' + lives + '   第 ' + level + ' 关', 8, 20);
    };
    return g;
})();
