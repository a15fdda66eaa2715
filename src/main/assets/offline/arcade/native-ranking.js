/*
 * Client of the native rank channel "bowen-arcade-rank-v1" for the games page: replays queued
 * scores on arrival ("resume"), posts "start" when a round begins and "end" with the score under
 * the same id, asks for the board, and hands notices and board rows to the page.
 */
(function () {
    var port = null, next = 0, round = 0, waiting = [];
    function send(message) {
        var text = JSON.stringify(message);
        if (port) port.postMessage(text);
        else waiting.push(text);
    }
    window.addEventListener('message', function (event) {
        if (event.data !== 'bowen-arcade-rank-v1' || !event.ports[0]) return;
        port = event.ports[0];
        port.onmessage = function (m) {
            var reply;
            try { reply = JSON.parse(m.data); } catch (e) { return; }
            if (reply.type === 'notice' && Rank.onNotice) Rank.onNotice(reply.text, reply.changed);
            if (reply.type === 'board' && Rank.onBoard) Rank.onBoard(reply.rows || [], reply.error);
        };
        port.postMessage(JSON.stringify({ op: 'resume' }));
        waiting.splice(0).forEach(function (text) { port.postMessage(text); });
        if (Rank.onReady) Rank.onReady();
    });
    window.Rank = {
        start: function (game) {
            round = ++next;
            send({ id: round, op: 'start', game: game, eligible: true });
        },
        end: function (game, score) {
            if (round) send({ id: round, op: 'end', game: game, score: score, eligible: true });
        },
        board: function (game) { send({ id: ++next, op: 'board', game: game }); }
    };
})();
