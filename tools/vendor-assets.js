/*
 * Build step for the offline tool pages: copies the vendor files that OfflineTools serves from
 * src/main/assets/offline/vendor/ out of their npm packages (installed by `npm ci`). OfflineTools
 * serves only its listed paths, so MediaPipe's wasm, model and graph files go base64-encoded into
 * vendor/photo/model-assets.json, which image-tools.js turns into blob URLs for the loader.
 * Run from the repo root: npm ci && node tools/vendor-assets.js
 */
const fs = require('fs');
const path = require('path');

const root = path.join(__dirname, '..');
const modules = path.join(root, 'node_modules');
const out = path.join(root, 'src/main/assets/offline/vendor');
const photo = path.join(modules, '@mediapipe/selfie_segmentation');

function copy(from, to) {
    fs.mkdirSync(path.dirname(path.join(out, to)), { recursive: true });
    fs.copyFileSync(path.join(modules, from), path.join(out, to));
}

copy('pdf-lib/dist/pdf-lib.min.js', 'pdf-lib-1.17.1.min.js');
copy('mediabunny/dist/bundles/mediabunny.min.mjs', 'subtitle-media/mediabunny.min.mjs');
copy('@mediapipe/selfie_segmentation/selfie_segmentation.js', 'photo/selfie_segmentation.js');
copy('@mediapipe/selfie_segmentation/selfie_segmentation_solution_wasm_bin.js', 'photo/selfie_segmentation_solution_wasm_bin.js');
const assets = {};
for (const name of ['selfie_segmentation_solution_wasm_bin.wasm', 'selfie_segmentation.tflite', 'selfie_segmentation.binarypb']) {
    assets[name] = fs.readFileSync(path.join(photo, name)).toString('base64');
}
fs.writeFileSync(path.join(out, 'photo/model-assets.json'), JSON.stringify(assets));
console.log('vendor files written to ' + path.relative(root, out));
