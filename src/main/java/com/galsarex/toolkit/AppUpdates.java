/*
 * Checks for a newer build of this package, downloads it into the cache, confirms it is this same
 * app signed by the same single signer, and then hands it to the system installer. `check` reads a
 * JSON manifest from each entry of `UpdateAsset.ORIGINS` in turn. A download thread fills a
 * candidate file, and `checkPackage` validates it before it becomes `ready`. `install` checks that
 * file again and then opens the installer. Worker threads post their results through
 * `runOnUiThread`, so the flags `busy`, `checking`, `ready`, `openedInstaller` and
 * `permissionRequested` are only changed on the UI thread. At most one dialog is shown at a time.
 */
package com.galsarex.toolkit;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    private static final String PACKAGE = "com.galsarex.toolkit";

    private final MainActivity activity;
    private ProgressBar bar;
    private AlertDialog dialog;
    /**
     * Downloaded APK that has passed `checkPackage`. It stays set until the second check in
     * `install` fails, which clears it.
     */
    private File ready;
    /**
     * Asset whose download was last started. `install` checks the file against it again, and
     * `installHelp` uses its url.
     */
    private UpdateAsset offered;
    /**
     * Volatile because the progress dialog's button sets it on the UI thread while the download
     * thread reads it in the fetch callback.
     */
    private volatile boolean cancel;
    /**
     * True while a download worker or an install-handoff worker is running. `check`, `download`
     * and `install` use it to avoid starting overlapping work.
     */
    private boolean busy;
    /**
     * Collects any user request made while a check is in flight, so that check's result is still
     * reported to the user.
     */
    private boolean manual;
    private boolean checking;
    private long lastCheck;
    /**
     * Version code last offered, so automatic checks don't offer the same release twice.
     */
    private long lastOffered;
    /**
     * Last progress reported, so a progress dialog reopened after backgrounding starts at the
     * right value.
     */
    private int lastPercent;
    /**
     * `openedInstaller` mutes automatic checks after the installer is launched.
     * `permissionRequested` marks a trip to the install-sources settings screen.
     */
    private boolean foreground = true, openedInstaller, permissionRequested;

    AppUpdates(MainActivity activity) { this.activity = activity; }

    void check(boolean userRequested) {
        if (!live()) return;
        foreground = true;
        // A download is already running, so the only action is to show its progress dialog again.
        if (busy) { showProgress(); return; }
        // Once the installer has been opened, automatic checks (for example on resume) do nothing
        // until the user asks again.
        if (openedInstaller) {
            if (!userRequested) return;
            openedInstaller = false;
        }
        // A verified file makes a network check unnecessary. On return from settings with
        // permission now granted, installation continues directly; otherwise only a user request
        // offers the install again.
        if (ready != null && ready.isFile()) {
            if (permissionRequested) {
                permissionRequested = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || activity.getPackageManager().canRequestPackageInstalls()) {
                    install();
                    return;
                }
            }
            if (userRequested) offerInstall();
            return;
        }
        manual |= userRequested;
        if (checking) return;
        // Automatic checks are limited to one per 300000 ms. For example, an automatic call four
        // minutes after the last check returns here.
        if (!userRequested && lastCheck != 0
                && SystemClock.elapsedRealtime() - lastCheck < 300_000) return;
        checking = true;
        lastCheck = SystemClock.elapsedRealtime();
        if (userRequested) toast("正在检查更新…");
        new Thread(() -> {
            boolean ok = false;
            UpdateAsset found = null;
            try {
                long current = code(installed());
                // The first origin that returns without throwing wins, even with a null "no
                // update" result. If every origin throws, or `installed()` fails, `ok` stays
                // false.
                for (String origin : UpdateAsset.ORIGINS) {
                    try { found = release(origin, current); ok = true; break; }
                    catch (Exception ignored) { }
                }
            } catch (Exception ignored) { }
            boolean confirmed = ok;
            UpdateAsset result = found;
            activity.runOnUiThread(() -> {
                checking = false;
                boolean asked = manual;
                manual = false;
                // The result is dropped if the activity is gone, backgrounded, or a download
                // started in the meantime.
                if (!live() || !foreground || busy) return;
                if (!confirmed) {
                    if (asked) toast("暂时无法检查更新，请稍后再试");
                    return;
                }
                if (result == null) { if (asked) toast("目前已是最新版"); return; }
                // Example: an automatic check finds code 42, which was already offered, so no
                // dialog appears. A user request offers it again.
                if ((asked || lastOffered != result.code) && dialog == null)
                    offerDownload(result);
            });
        }, "tongchat-update-check").start();
    }

    /**
     * Returns null when the manifest's version code is not above `current`. Any bad response, size
     * or field throws instead.
     */
    private static UpdateAsset release(String origin, long current) throws Exception {
        HttpsURLConnection connection = UpdateAsset.connection(
                origin + "/android-release/toolkit.json", "application/json");
        try {
            // A declared length over 16384 is refused before reading. An unknown length (-1)
            // passes here and is limited by the loop below.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > UpdateAsset.MAX_METADATA)
                throw new IOException("manifest");
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                // The manifest is capped at 16 KiB even when no length header is sent.
                while ((read = input.read(buffer)) != -1) {
                    // Example: 16000 bytes already buffered plus a 1024-byte read gives 17024,
                    // which is over 16384 and throws.
                    if (output.size() + read > UpdateAsset.MAX_METADATA)
                        throw new IOException("manifest length");
                    output.write(buffer, 0, read);
                }
                JSONObject manifest = new JSONObject(new String(
                        output.toByteArray(), StandardCharsets.UTF_8));
                long code = exactLong(manifest, "versionCode");
                // The code must be positive and fit in an int. For example, 2147483648 is
                // rejected.
                if (code <= 0 || code > Integer.MAX_VALUE) throw new IOException("version code");
                if (code <= current) return null;
                // `officialUrl` takes precedence over `url` when both are present.
                String url = manifest.has("officialUrl")
                        ? exactString(manifest, "officialUrl")
                        : exactString(manifest, "url");
                return new UpdateAsset(code, exactString(manifest, "versionName"), url,
                        exactString(manifest, "sha256"), exactLong(manifest, "sizeBytes"));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * A missing key throws from `get`. Non-string values are rejected rather than converted.
     */
    private static String exactString(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new IOException("manifest type");
        return (String) value;
    }

    // Only integral JSON numbers are accepted; strings and decimals are rejected.
    private static long exactLong(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Long) && !(value instanceof Integer))
            throw new IOException("manifest type");
        return ((Number) value).longValue();
    }

    private boolean live() {
        return !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Dismisses any dialog. Running workers continue, and their UI results are suppressed while
     * `foreground` is false.
     */
    void onBackground() {
        foreground = false;
        dismiss();
    }

    /**
     * The fields are cleared before dismissing, so the dismiss listener set in `open` sees `dialog
     * != current` and changes nothing.
     */
    private void dismiss() {
        AlertDialog current = dialog;
        dialog = null;
        bar = null;
        if (current != null) current.dismiss();
    }

    private void toast(String message) {
        if (live() && foreground) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A builder is discarded if a dialog is already showing, so callers cannot stack dialogs.
     */
    private void open(AlertDialog.Builder builder) {
        if (!live() || !foreground || dialog != null && dialog.isShowing()) return;
        AlertDialog current = builder.create();
        dialog = current;
        current.setOnDismissListener(ignored -> {
            // Clears state only if this dialog is still the current one, so a dialog opened later
            // is not forgotten.
            if (dialog == current) { dialog = null; bar = null; }
        });
        current.show();
    }

    private void offerDownload(UpdateAsset asset) {
        lastOffered = asset.code;
        open(new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + asset.version)
                .setMessage("从官网在潼Chat内下载更新。下载后由安卓系统提示安装，不用跳转浏览器或卸载旧版。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("立即下载", (dialog, which) ->
                        activity.getWindow().getDecorView().post(() -> download(asset))));
    }

    private void showProgress() {
        // Progress is shown only while a download is running and no finished file exists.
        if (!live() || !foreground || dialog != null && dialog.isShowing() || !busy || ready != null) return;
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(lastPercent);
        open(new AlertDialog.Builder(activity)
                .setTitle("正在下载更新")
                .setView(bar)
                .setNegativeButton("取消下载", (dialog, which) -> cancel = true)
                .setCancelable(false));
    }

    private void download(UpdateAsset asset) {
        if (!live() || busy) return;
        cancel = false;
        busy = true;
        lastPercent = 0;
        offered = asset;
        showProgress();
        new Thread(() -> {
            File created = null;
            File installable = null;
            // A one-element array so the callback lambda can update the last reported percent.
            int[] reported = {-1};
            try {
                File directory = new File(activity.getCacheDir(), "tongchat-updates");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cache");
                // Cached files older than 86400000 ms (one day) are removed before each download.
                for (File child : directory.listFiles() == null ? new File[0] : directory.listFiles())
                    if (child.isFile() && System.currentTimeMillis() - child.lastModified() > 86_400_000L)
                        child.delete();
                // Free space must be twice the asset size plus 10 MiB. For a 50 MiB asset that is
                // 110 MiB.
                if (directory.getUsableSpace() < asset.size * 2 + 10L * 1024 * 1024)
                    throw new IOException("space");
                // A random name plus `createNewFile` ensures the download never writes into an
                // existing file.
                created = new File(directory, "candidate-" + UUID.randomUUID() + ".apk");
                if (!created.createNewFile()) throw new IOException("cache filename");
                asset.fetch(created, count -> {
                    // Example: size 2000000 and count 500000 give 25. The UI thread is posted only
                    // when the whole percent changes.
                    int percent = (int) (count * 100 / asset.size);
                    if (percent != reported[0]) {
                        reported[0] = percent;
                        activity.runOnUiThread(() -> {
                            lastPercent = percent;
                            if (bar != null) bar.setProgress(percent);
                        });
                    }
                    // Returns false once the download is cancelled or the activity is finishing.
                    return !cancel && live();
                });
                checkPackage(created, asset);
                // `cancel` is checked again because it may be set after fetch has finished.
                if (!cancel && live()) installable = created;
            } catch (Exception ignored) { }
            // On any failure or cancellation, the partial or rejected file is deleted.
            if (installable == null && created != null) created.delete();
            File result = installable;
            activity.runOnUiThread(() -> {
                busy = false;
                dismiss();
                // With the activity gone, even a good file is deleted, because `ready` is never
                // set to it.
                if (!live()) { if (result != null) result.delete(); return; }
                if (result != null) { ready = result; offerInstall(); return; }
                // The failure dialog is skipped when the user cancelled or the app is in the
                // background.
                if (cancel || !foreground) return;
                open(new AlertDialog.Builder(activity)
                        .setTitle("更新未下载完成")
                        .setMessage("下载中断、安装包校验失败或存储空间不足。没有安装任何文件，请稍后重试。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("重试", (dialog, which) ->
                                activity.getWindow().getDecorView().post(
                                () -> download(asset))));
            });
        }, "tongchat-update-download").start();
    }

    private void offerInstall() {
        open(new AlertDialog.Builder(activity)
                .setTitle("更新已下载")
                .setMessage("安装包已核验。请在系统窗口确认安装。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("安装更新", (dialog, which) ->
                        activity.getWindow().getDecorView().post(this::install)));
    }

    private PackageInfo installed() throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(PACKAGE, signatureFlags());
    }

    /**
     * The same flags are used for the installed app and the archive, so their signers are compared
     * like with like.
     */
    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        return info.signatures;
    }

    /**
     * Throws unless the archive has the same package name, the manifest's version code and name,
     * and a code newer than the installed one. The installed app must also have exactly one
     * signer, equal to the archive's signer array.
     */
    private void checkPackage(File file, UpdateAsset asset) throws Exception {
        PackageInfo current = installed();
        PackageInfo archive = activity.getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags());
        Signature[] currentSigners = signers(current);
        if (archive == null || !PACKAGE.equals(archive.packageName)
                || asset.code != code(archive) || !asset.newer(code(current))
                || !asset.version.equals(archive.versionName) || currentSigners == null
                || currentSigners.length != 1
                || !Arrays.equals(currentSigners, signers(archive)))
            throw new IOException("unexpected package");
    }

    private void install() {
        if (!live() || !foreground || busy || ready == null || !ready.isFile()) return;
        // From API 26, installing needs the install-sources permission. Without it the user is
        // sent to settings, and `permissionRequested` lets the next `check` continue the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            open(new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("安卓需要你允许潼Chat安装此来源的应用。允许后返回潼Chat继续安装。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("打开系统设置", (dialog, which) -> {
                try {
                    permissionRequested = true;
                    activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + PACKAGE)));
                } catch (RuntimeException ignored) {
                    permissionRequested = false;
                    // Posted, because this dialog is still showing until its click has been handled.
                    activity.getWindow().getDecorView().post(() -> installHelp("未能打开系统设置。"));
                }
            }));
            return;
        }
        // Set before the worker starts so `check` and `download` do not run alongside the handoff.
        busy = true;
        File file = ready;
        UpdateAsset expected = offered;
        open(new AlertDialog.Builder(activity)
                .setTitle("正在打开系统安装器")
                .setMessage("再次核对已下载的安装包，请稍候。")
                .setCancelable(false));
        new Thread(() -> {
            boolean ok = false;
            try {
                // The cached file is checked again before every handoff, because it may have
                // changed since the download.
                expected.verify(file, count -> live());
                checkPackage(file, expected);
                ok = true;
            } catch (Exception ignored) { }
            boolean verified = ok;
            activity.runOnUiThread(() -> {
                busy = false;
                dismiss();
                if (!live()) return;
                // After a failed check, the file is deleted and `ready` cleared, so the next check
                // downloads a fresh copy.
                if (!verified) {
                    file.delete();
                    ready = null;
                    installHelp("已保存的安装包未通过校验。请重新检查更新。");
                    return;
                }
                if (!foreground) return;
                try {
                    // The installer gets a content Uri with a read grant, set both as the data and
                    // as ClipData.
                    Uri uri = UpdatePackageProvider.uri(file);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("潼Chat 更新", uri));
                    activity.startActivity(intent);
                    // Set only after `startActivity` returns without throwing.
                    openedInstaller = true;
                } catch (RuntimeException ignored) {
                    installHelp("系统没有接受安装请求。你可以重试，或从官网下载后覆盖安装。");
                }
            });
        }, "tongchat-install-handoff").start();
    }

    private void installHelp(String message) {
        UpdateAsset asset = offered;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("未能打开系统安装")
                .setMessage(message)
                .setNegativeButton("关闭", null);
        // "Retry" appears only while a ready file exists. The neutral button opens `offered`'s url
        // in a browser.
        if (ready != null) builder.setPositiveButton("重试", (dialog, which) ->
                activity.getWindow().getDecorView().post(this::install));
        if (asset != null) builder.setNeutralButton("官网下载安装", (dialog, which) -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(asset.url)));
            } catch (RuntimeException ignored) {
                toast("没有可用的浏览器");
            }
        });
        open(builder);
    }
}
