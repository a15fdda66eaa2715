/*
 * Sends and fetches JPEG chat photos through a JSON POST relay, and journals each outgoing photo
 * in a private file so that an unconfirmed send can be retried. Every network step runs on the
 * small IO pool; guard checks hop to the UI thread through activeOnUi, and results come back
 * through reply. The send and retry paths hold JOURNAL, so only one of them touches the pending
 * files at a time. Every request first checks that the user name and session still match, and send
 * confirms delivery by reading the photo back from the server.
 */
package com.galsarex.toolkit;

import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ChatPhotoV2 {
	static final String FORMAT = "account-private-jpeg-v2";
	private static final String SITE = "https://photo-relay.example";
	private static final String PATH = "/api/direct-messages?photo_relay=2";
	/**
	 * Upper bound on a decoded photo, 1 MiB (1,048,576 bytes).
	 */
	private static final int JPEG_MAX = 1 << 20;
	/**
	 * Caps both the outgoing request body and the reply body; a maximal photo encodes to 1,398,102
	 * characters, leaving about 52,000 for the JSON envelope.
	 */
	private static final int JSON_MAX = 1_450_000;
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
	/**
	 * Pending files at least this old (24 hours in ms) are ignored by load and deleted by prune.
	 */
	private static final long LIFETIME = 86_400_000L;
	/**
	 * One core thread and at most two threads, with a 16-slot queue. A second thread starts only
	 * when the queue is full, and execute rejects work once both threads are busy and the queue is
	 * full.
	 */
	private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
			1, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16));
	/**
	 * Insertion-ordered map from fetch keys to the elapsed-realtime moment before which a repeat
	 * fetch is skipped. It is bounded to 80 entries by hand in fetch and guarded by its own
	 * monitor.
	 */
	private static final Map<String, Long> NEXT = new LinkedHashMap<>();
	/**
	 * Remembers fetch keys that got a 404 and evicts the oldest entry once more than 80 are held.
	 * Access is guarded by the NEXT monitor.
	 */
	private static final Map<String, Integer> NEGATIVE = new LinkedHashMap<String, Integer>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Integer> e) {
			return size() > 80;
		}
	};
	/**
	 * Lock that serialises every read, write and delete of the pending files by send and its
	 * clean-up task.
	 */
	private static final Object JOURNAL = new Object();

	interface Done { void finish(String id, String warning); }
	/**
	 * Carries the HTTP status, or a local pseudo-status, together with the server's error code or
	 * a local kind, so that problem and the callers can branch on them.
	 */
	private static final class Failure extends IOException {
		final int status;
		final String kind;
		Failure(int status, String kind) {
			super("Photo request not completed");
			this.status = status;
			this.kind = kind;
		}
	}
	private static final class Packet {
		final String id;
		final byte[] img;
		Packet(String id, byte[] img) {
			this.id = id;
			this.img = img;
		}
	}

	private ChatPhotoV2() {}

	static boolean uuid(String value) {
		return value != null && value.matches(
				"(?i)[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
	}

	/**
	 * Loads the stream into memory, rejecting it once the running total would pass max; with max
	 * 4096, a 5000-byte stream fails on the chunk that crosses 4096. A read returning 0 is also
	 * treated as an error rather than retried.
	 */
	static byte[] read(InputStream input, int max) throws IOException {
		byte[] buffer = new byte[8192];
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			for (;;) {
				int count = input.read(buffer);
				if (count == -1) return output.toByteArray();
				if (count < 1 || output.size() + count > max) {
					throw new IOException("Invalid photo size");
				}
				output.write(buffer, 0, count);
			}
		}
	}

	/**
	 * Checks only the JPEG start marker FF D8 and end marker FF D9, plus the size bound; the
	 * content between them is not inspected.
	 */
	static void requireJpeg(byte[] image) throws IOException {
		if (image.length < 4 || image.length > JPEG_MAX
				|| (image[0] & 255) != 0xff || (image[1] & 255) != 0xd8
				|| (image[image.length - 2] & 255) != 0xff
				|| (image[image.length - 1] & 255) != 0xd9) {
			throw new IOException("Invalid JPEG");
		}
	}

	/**
	 * Accepts either a fresh store or a report that this attachment ID was anchored before, so a
	 * retry with the same staged ID counts as delivered.
	 */
	static boolean receipt(JSONObject reply, String attachment) {
		String status = reply.optString("relay_status");
		return attachment.equals(reply.optString("attachment"))
				&& ("stored".equals(status) || "already_anchored".equals(status));
	}

	private static boolean sameAccount(Api api, String username, long session) {
		return api != null && username != null && username.equals(api.username())
				&& api.accountGeneration() == session;
	}

	private static JSONObject call(Api api, String username, long session,
			String action, JSONObject args) throws Exception {
		// The account is checked before the cookie is fetched, again just before the body is
		// written, and again after the reply is read. A sign-out or session change mid-request
		// therefore surfaces as a 401 instead of returning data for another account.
		if (!sameAccount(api, username, session)) throw new Failure(401, "login");
		String cookie = api.subtitleCloudCookie(username, session);
		byte[] body = new JSONObject().put("action", action).put("args", args)
				.toString().getBytes(StandardCharsets.UTF_8);
		if (body.length > JSON_MAX) throw new Failure(413, "size");
		HttpsURLConnection c = (HttpsURLConnection) URI
				.create(SITE + PATH).toURL().openConnection();
		try {
			// With redirects off, any 3xx reply falls into the non-2xx branch below and becomes a
			// Failure.
			c.setInstanceFollowRedirects(false);
			c.setConnectTimeout(9000);
			c.setReadTimeout(14000);
			c.setUseCaches(false);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Cookie", "__Host-bowen-cloud=" + cookie);
			c.setRequestProperty("Origin", SITE);
			c.setRequestProperty("Content-Type", "application/json");
			c.setFixedLengthStreamingMode(body.length);
			if (!sameAccount(api, username, session)) throw new Failure(401, "login");
			try (OutputStream output = c.getOutputStream()) {
				output.write(body);
			}
			int status = c.getResponseCode();
			if (status < 200 || status >= 300) {
				String code = "";
				// The error body is read for its "code" field with a 4096-byte cap; any failure
				// while reading or parsing leaves code empty rather than masking the HTTP status.
				try (InputStream error = c.getErrorStream()) {
					if (error != null) code = new JSONObject(
							new String(read(error, 4096), StandardCharsets.UTF_8))
							.optString("code");
				} catch (Exception ignored) {}
				throw new Failure(status, code);
			}
			// A declared oversize length is rejected before reading, and read enforces the same
			// cap when no length is sent.
			if (c.getContentLength() > JSON_MAX) throw new Failure(502, "large");
			try (InputStream input = c.getInputStream()) {
				JSONObject result = new JSONObject(
						new String(read(input, JSON_MAX), StandardCharsets.UTF_8));
				if (!sameAccount(api, username, session)) throw new Failure(401, "login");
				if (!"ok".equals(result.optString("status"))) throw new Failure(502, "wire");
				return result;
			}
		} finally {
			c.disconnect();
		}
	}

	private static void cap(Api api, String username, long session) throws Exception {
		JSONObject r = call(api, username, session, "capabilities", new JSONObject());
		// The relay must report enabled exactly as Boolean true, version 2 and the FORMAT
		// protocol; anything else maps to a "disabled" failure.
		if (!Boolean.TRUE.equals(r.opt("enabled")) || r.optInt("version", -1) != 2
				|| !FORMAT.equals(r.optString("protocol"))) {
			throw new Failure(503, "disabled");
		}
	}

	/**
	 * Turns a failure into a user message. Status checks come before the kind check, so a 401
	 * reply always reads as a login problem whatever its code, and every other error gets the
	 * generic "do not resend, use retry" text.
	 */
	private static String problem(Exception error) {
		if (error instanceof Failure) {
			Failure f = (Failure) error;
			if (f.status == 401) return "登录已失效，请重新登录。";
			if (f.status == 403) return "当前会话不允许传照片。";
			if (f.status == 413) return "照片太大，未发送。";
			if (f.status == 429) return "发送太频繁或暂存已满，请稍后重试。";
			if ("disabled".equals(f.kind)) return "多设备聊天照片暂未开放。";
			if (f.status == 409) return "发送记录有冲突，请勿重复发送；可在聊天中查看。";
		}
		return "未能确认发送，不要重复选图，可点「＋ → 重试发图」。";
	}

	/**
	 * Returns false instead of throwing when the pool is saturated, so each caller can report a
	 * busy message or undo its bookkeeping.
	 */
	private static boolean launch(Runnable work) {
		try {
			IO.execute(work);
			return true;
		} catch (RejectedExecutionException ignored) {
			return false;
		}
	}

	private static void reply(MainActivity activity, ChatPhotoLocal.Guard guard,
			Done done, String id, String warning) {
		activity.runOnUiThread(() -> {
			if (guard.active()) done.finish(id, warning);
		});
	}

	/**
	 * Asks the guard on the UI thread and blocks the worker for up to 3 seconds. A timeout,
	 * interruption or exception counts as inactive, so the caller stops.
	 */
	private static boolean activeOnUi(MainActivity activity,
			ChatPhotoLocal.Guard guard) {
		FutureTask<Boolean> task = new FutureTask<>(guard::active);
		activity.runOnUiThread(task);
		try {
			return task.get(3, TimeUnit.SECONDS);
		} catch (Exception ignored) {
			task.cancel(false);
			return false;
		}
	}

	private static File pending(MainActivity activity, String username, String thread)
			throws IOException {
		// Path of the single pending file for one user name and thread under the no-backup files
		// directory.
		File root = LocalPhotoScope.child(activity.getNoBackupFilesDir(),
				"chat-photo-v2");
		return LocalPhotoScope.child(
				LocalPhotoScope.path(root, username, thread), "upload.pending");
	}

	/**
	 * Walks the two directory levels under root, considers only 64-hex-character names, and
	 * deletes pending files whose age has reached LIFETIME.
	 */
	private static void prune(File root, long now) {
		File[] accounts = root.listFiles();
		if (accounts == null) return;
		for (File account : accounts) {
			if (!account.getName().matches("[0-9a-f]{64}")) continue;
			File[] threads = account.listFiles();
			if (threads == null) continue;
			for (File thread : threads) {
				if (!thread.getName().matches("[0-9a-f]{64}")) continue;
				try {
					File f = LocalPhotoScope.child(thread, "upload.pending");
					if (f.exists() && now - f.lastModified() >= LIFETIME) {
						// AtomicFile also removes its sibling rollback file on delete.
						new AtomicFile(f).delete();
					}
				} catch (IOException ignored) {}
			}
		}
	}

	private static int pendingCount(File root) {
		File[] accounts = root.listFiles();
		if (accounts == null) return 0;
		int count = 0;
		for (File account : accounts) {
			File[] threads = account.listFiles();
			if (threads == null) continue;
			for (File thread : threads) {
				// Stops counting at 12, the limit send compares against.
				if (new File(thread, "upload.pending").isFile() && ++count >= 12) return count;
			}
		}
		return count;
	}

	private static Packet load(File file) throws IOException {
		// A missing or expired file yields null, meaning nothing is pending, rather than an error.
		if (!file.isFile() || System.currentTimeMillis() - file.lastModified() >= LIFETIME) {
			return null;
		}
		AtomicFile atomic = new AtomicFile(file);
		try (InputStream input = atomic.openRead()) {
			// The file holds the 36-character ASCII UUID followed directly by the JPEG bytes, as
			// written by stage.
			byte[] raw = read(input, JPEG_MAX + 36);
			if (raw.length <= 36) throw new IOException("Empty pending photo");
			String id = new String(raw, 0, 36, StandardCharsets.US_ASCII);
			if (!uuid(id)) throw new IOException("Invalid ID");
			byte[] img = Arrays.copyOfRange(raw, 36, raw.length);
			requireJpeg(img);
			return new Packet(id, img);
		}
	}

	private static void stage(File file, Packet packet) throws IOException {
		requireJpeg(packet.img);
		File parent = file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Private photo folder unavailable");
		}
		AtomicFile atomic = new AtomicFile(file);
		// The data is synced to disk before finishWrite commits it. Clearing out afterwards keeps
		// the finally block from rolling back a committed write.
		FileOutputStream out = atomic.startWrite();
		try {
			out.write(packet.id.getBytes(StandardCharsets.US_ASCII));
			out.write(packet.img);
			out.getFD().sync();
			atomic.finishWrite(out);
			out = null;
		} finally {
			if (out != null) atomic.failWrite(out);
		}
	}

	static void preflight(MainActivity activity, String username, long session,
			ChatPhotoLocal.Guard guard, Done done) {
		if (!launch(() -> {
			try {
				cap(activity.api, username, session);
				reply(activity, guard, done, "ok", null);
			} catch (Exception error) {
				reply(activity, guard, done, null, problem(error));
			}
		})) reply(activity, guard, done, null, "照片服务正忙，请稍后重试。");
	}

	static void send(MainActivity activity, String username, long session, String thread,
			byte[] source, ChatPhotoLocal.Guard guard, Done done) {
		// The bytes are copied on the caller's thread, so changes the caller makes after returning
		// cannot reach the worker. A null source means a retry of the staged photo.
		final byte[] copy = source == null ? null : source.clone();
		if (!launch(() -> {
			synchronized (JOURNAL) {
				try {
					if (!activeOnUi(activity, guard) || !sameAccount(activity.api, username, session))
						return;
					File file = pending(activity, username, thread);
					// Climbs from the pending file to the chat-photo-v2 directory, which relies on
					// path adding exactly two levels, the same two that prune and pendingCount
					// walk.
					File root = file.getParentFile().getParentFile().getParentFile();
					long now = System.currentTimeMillis();
					prune(root, now);
					Packet packet = load(file);
					// A new photo is staged under a fresh UUID before any network call, so a crash
					// or failure leaves it on disk for a retry. It is refused if this thread
					// already has an unconfirmed photo or 12 are pending on the device.
					if (copy != null) {
						if (packet != null) {
							reply(activity, guard, done, null, "本会话还有一张未确认的图片，请先重试。");
							return;
						}
						if (pendingCount(root) >= 12) {
							reply(activity, guard, done, null, "本机待确认照片太多，请先完成之前的发送。");
							return;
						}
						packet = new Packet(UUID.randomUUID().toString(), copy);
						stage(file, packet);
					}
					if (packet == null) {
						reply(activity, guard, done, null, "本会话没有待重试的照片。");
						return;
					}
					if (!activeOnUi(activity, guard)) return;
					cap(activity.api, username, session);
					if (!activeOnUi(activity, guard)) return;
					Packet current = packet;
					JSONObject sent = call(activity.api, username, session, "send",
							new JSONObject().put("thread", thread)
									.put("attachment", current.id)
									.put("data", Base64.encodeToString(current.img, FLAGS)));
					// Every failure before this point leaves the pending file in place, so the
					// user can retry with the same ID.
					if (!receipt(sent, current.id)) throw new Failure(502, "wire");
					if (!activeOnUi(activity, guard)) return;
					byte[] downloaded;
					try {
						downloaded = get(activity.api, username, session, thread, current.id);
					} catch (Failure error) {
						// A 404 on read-back after "already_anchored" means the server kept the
						// earlier record but no longer serves the data, so the journal entry is
						// dropped. Any other read-back failure keeps it for a retry.
						if (error.status == 404
								&& "already_anchored".equals(sent.optString("relay_status"))) {
							forget(file, current.id);
							reply(activity, guard, done, current.id,
									"服务器已确认原发送记录，照片已不可取回。");
							return;
						}
						reply(activity, guard, done, current.id,
								"照片已发出；本机副本可用「重试发图」补取。");
						return;
					} catch (Exception error) {
						reply(activity, guard, done, current.id,
								"照片已发出；本机副本可用「重试发图」补取。");
						return;
					}
					// The pending file is deleted only after the downloaded copy is stored
					// locally. The delete runs on the pool under JOURNAL and only removes the file
					// if it still holds this ID.
					activity.runOnUiThread(() -> {
						if (!guard.active()) return;
						ChatPhotoLocal.storeReceived(activity, username, thread, current.id,
								downloaded, guard, (id, warning) -> {
							if (id == null) {
								done.finish(current.id, "照片已发出，本机副本未能保存；可重试保存原记录。");
							} else {
								launch(() -> {
									synchronized (JOURNAL) {
										forget(file, current.id);
									}
								});
								done.finish(current.id, null);
							}
						});
					});
				} catch (Exception error) {
					reply(activity, guard, done, null, problem(error));
				}
			}
		})) reply(activity, guard, done, null, "照片服务正忙，请稍后重试。");
	}

	private static byte[] get(Api api, String username, long session, String thread,
			String attachment) throws Exception {
		JSONObject r = call(api, username, session, "get",
				new JSONObject().put("thread", thread).put("attachment", attachment));
		if (!attachment.equals(r.optString("attachment"))
				|| !thread.equals(r.optString("thread"))
				|| !FORMAT.equals(r.optString("protocol"))
				|| !"image/jpeg".equals(r.optString("mime"))) {
			throw new IOException("Invalid attachment response");
		}
		String encoded = r.optString("data");
		// (JPEG_MAX*4+2)/3 = 1,398,102, which is exactly the unpadded Base64 length of a 1 MiB
		// photo.
		if (encoded.length() > (JPEG_MAX * 4 + 2) / 3
				|| !encoded.matches("[A-Za-z0-9_-]+")) {
			throw new IOException("Invalid photo");
		}
		byte[] image = Base64.decode(encoded, FLAGS);
		// Re-encoding must reproduce the input, which rejects non-canonical strings whose leftover
		// bits would decode to the same bytes.
		if (!encoded.equals(Base64.encodeToString(image, FLAGS))) {
			throw new IOException("Invalid photo encoding");
		}
		requireJpeg(image);
		return image;
	}

	private static void forget(File file, String id) {
		try {
			Packet packet = load(file);
			// Deletes only when the file still holds this ID, so a photo staged later for the same
			// thread is kept.
			if (packet != null && id.equals(packet.id)) {
				// AtomicFile.delete also removes the rollback copy.
				new AtomicFile(file).delete();
			}
		} catch (IOException ignored) {}
	}

	static void fetch(MainActivity activity, String username, long session, String thread,
			String attachment, ChatPhotoLocal.Guard guard, Runnable onStored) {
		if (!uuid(attachment) || !uuid(thread) || !guard.active()) return;
		// Throttles per user name, session, thread and attachment, so the same photo is requested
		// at most once a minute.
		String key = username + ":" + session + ":" + thread + ":" + attachment;
		long now = SystemClock.elapsedRealtime();
		synchronized (NEXT) {
			// Skip attachments recently reported missing or requested within the last minute.
			if (NEGATIVE.containsKey(key)
					|| NEXT.getOrDefault(key, 0L) > now) return;
			// Once 80 keys are held, the oldest inserted key is evicted before a new one is added.
			if (NEXT.size() >= 80) NEXT.remove(NEXT.keySet().iterator().next());
			NEXT.put(key, now + 60_000L);
		}
		// If the pool rejects the task the key is removed again, so the next call can try at once
		// instead of waiting a minute.
		if (!launch(() -> {
			try {
				if (!activeOnUi(activity, guard)) return;
				byte[] downloaded = get(activity.api, username, session, thread, attachment);
				activity.runOnUiThread(() -> {
					if (guard.active()) {
						ChatPhotoLocal.storeReceived(activity, username, thread, attachment,
								downloaded, guard, (id, warning) -> {
							if (id != null) onStored.run();
						});
					}
				});
			} catch (Failure error) {
				// Only a 404 is remembered as missing; other failures just wait out the one-minute
				// throttle.
				if (error.status == 404) {
					synchronized (NEXT) {
						NEGATIVE.put(key, error.status);
					}
				}
			} catch (Exception ignored) {
			}
		})) synchronized (NEXT) {
			NEXT.remove(key);
		}
	}
}
