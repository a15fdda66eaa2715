/*
 * Burns subtitles into a video with mediabunny: every frame is drawn to a canvas with the cue of its
 * time on top and re-encoded; the audio is kept. The result is an MP4 or WEBM Blob.
 */
(function () {
    function cueAt(cues, time) {
        for (var i = 0; i < cues.length; i++) if (time >= cues[i].start && time < cues[i].end) return cues[i];
        return null;
    }
    function caption(ctx, text, w, h) {
        var size = Math.max(14, Math.round(h / 18)), lines = text.split('\n');
        ctx.font = '600 ' + size + 'px sans-serif';
        ctx.textAlign = 'center';
        ctx.textBaseline = 'bottom';
        ctx.lineJoin = 'round';
        ctx.lineWidth = Math.max(2, size / 6);
        ctx.strokeStyle = '#000000';
        ctx.fillStyle = '#FFFFFF';
        lines.forEach(function (line, i) {
            var y = h - size * 0.8 - (lines.length - 1 - i) * size * 1.25;
            ctx.strokeText(line, w / 2, y, w * 0.94);
            ctx.fillText(line, w / 2, y, w * 0.94);
        });
    }
    window.SubtitleRender = {
        burn: async function (file, cues, format, progress) {
            var M = await import('./vendor/subtitle-media/mediabunny.min.mjs');
            var input = new M.Input({ source: new M.BlobSource(file), formats: M.ALL_FORMATS });
            var output = new M.Output({ format: format === 'webm' ? new M.WebMOutputFormat() : new M.Mp4OutputFormat(), target: new M.BufferTarget() });
            var canvas = null, ctx = null;
            var conversion = await M.Conversion.init({
                input: input,
                output: output,
                video: {
                    forceTranscode: true,
                    process: function (sample) {
                        if (!canvas) {
                            canvas = new OffscreenCanvas(sample.displayWidth, sample.displayHeight);
                            ctx = canvas.getContext('2d');
                        }
                        sample.draw(ctx, 0, 0);
                        var cue = cueAt(cues, sample.timestamp);
                        if (cue) caption(ctx, cue.text, canvas.width, canvas.height);
                        return canvas;
                    }
                }
            });
            if (!conversion.isValid) throw new Error('此设备无法转换这个视频');
            conversion.onProgress = progress;
            await conversion.execute();
            return new Blob([output.target.buffer], { type: format === 'webm' ? 'video/webm' : 'video/mp4' });
        }
    };
})();
