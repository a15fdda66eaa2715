/* Thunder, a vertical shooter: the ship fires by itself; 10 points an enemy, three lives. */
window.Game = (function () {
    var g = { w: 360, h: 540, help: '方向键或拖动移动战机，自动射击，击落敌机 +10 分。' };
    var ship, shots, enemies, bullets, lives, time, fire, spawn, hurt, moveX, moveY;
    g.reset = function () {
        ship = { x: 180, y: 480 };
        shots = [];
        enemies = [];
        bullets = [];
        lives = 3;
        time = fire = spawn = hurt = moveX = moveY = 0;
        g.score = 0;
        g.over = false;
    };
    g.key = function (k) {
        if (k === 'left') ship.x -= 24;
        if (k === 'right') ship.x += 24;
        if (k === 'up') ship.y -= 24;
        if (k === 'down') ship.y += 24;
        clamp();
    };
    g.point = function (p) { ship.x = p.x; ship.y = p.y - 30; clamp(); };
    function clamp() {
        ship.x = Math.max(16, Math.min(g.w - 16, ship.x));
        ship.y = Math.max(40, Math.min(g.h - 20, ship.y));
    }
    function near(a, b, r) { return Math.abs(a.x - b.x) < r && Math.abs(a.y - b.y) < r; }
    g.step = function (dt) {
        time += dt;
        if ((fire -= dt) <= 0) { fire = 0.18; shots.push({ x: ship.x, y: ship.y - 16 }); }
        if ((spawn -= dt) <= 0) {
            spawn = Math.max(0.25, 1 - time / 90);
            enemies.push({ x: 20 + Math.random() * (g.w - 40), y: -20, vx: (Math.random() - 0.5) * 60, vy: 70 + Math.random() * 50 + time, cool: 1 + Math.random() });
        }
        shots.forEach(function (s) { s.y -= 420 * dt; });
        bullets.forEach(function (b) { b.x += b.vx * dt; b.y += b.vy * dt; });
        enemies.forEach(function (e) {
            e.x += e.vx * dt;
            e.y += e.vy * dt;
            if ((e.cool -= dt) <= 0) {
                e.cool = 1.6;
                var d = Math.hypot(ship.x - e.x, ship.y - e.y) || 1;
                bullets.push({ x: e.x, y: e.y, vx: (ship.x - e.x) / d * 160, vy: (ship.y - e.y) / d * 160 });
            }
            shots.forEach(function (s) {
                if (!e.dead && !s.used && near(s, e, 16)) { e.dead = s.used = true; g.score += 10; }
            });
        });
        hurt -= dt;
        if (hurt <= 0 && (enemies.some(function (e) { return !e.dead && near(e, ship, 22); }) || bullets.some(function (b) { return near(b, ship, 10); }))) {
            hurt = 1.5;
            bullets = [];
            if (--lives <= 0) g.over = true;
        }
        shots = shots.filter(function (s) { return !s.used && s.y > -10; });
        enemies = enemies.filter(function (e) { return !e.dead && e.y < g.h + 20; });
        bullets = bullets.filter(function (b) { return b.y > -10 && b.y < g.h + 10 && b.x > -10 && b.x < g.w + 10; });
    };
    function plane(c, x, y, dir, color) {
        c.fillStyle = color;
        c.beginPath();
        c.moveTo(x, y - 16 * dir);
        c.lineTo(x + 14, y + 12 * dir);
        c.lineTo(x, y + 6 * dir);
        c.lineTo(x - 14, y + 12 * dir);
        c.fill();
    }
    g.draw = function (c) {
        c.fillStyle = '#241935';
        c.fillRect(0, 0, g.w, g.h);
        c.fillStyle = '#544565';
        for (var i = 0; i < 30; i++) c.fillRect((i * 97) % g.w, (i * 61 + time * 60) % g.h, 2, 2);
        c.fillStyle = '#FFEC97';
        shots.forEach(function (s) { c.fillRect(s.x - 2, s.y - 8, 4, 10); });
        c.fillStyle = '#FF8FA3';
        bullets.forEach(function (b) { c.beginPath(); c.arc(b.x, b.y, 4, 0, 7); c.fill(); });
        enemies.forEach(function (e) { plane(c, e.x, e.y, -1, '#8DA8FF'); });
        if (hurt <= 0 || Math.floor(hurt * 10) % 2) plane(c, ship.x, ship.y, 1, '#C5AAFF');
        c.fillStyle = '#FFFFFF';
        c.font = '14px sans-serif';
        c.fillText('♥ ' + lives, 8, 20);
    };
    return g;
})();
