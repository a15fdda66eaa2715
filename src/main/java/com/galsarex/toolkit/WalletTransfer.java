/*
 * Sends coin transfers to mutual friends through a session endpoint, keeping each unconfirmed
 * request on the device so it can be checked or retried later. The entry points check login and
 * look for a saved request first. If one exists they resume it; otherwise they confirm the server
 * supports transfers, then show a friend picker or go straight to the amount form. The form saves
 * the request before sending, submit posts only the saved request, and resolve deletes the saved
 * record once the server reports a final status. Every callback rechecks active(), so replies that
 * arrive after logout, an account switch, activity teardown or a scope change do nothing.
 */
package com.galsarex.toolkit;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class WalletTransfer {
  private static final String SESSION = "/api/cloud-session";
  private static final String FRIENDS = "/api/social-profile?network=1&view=friends";
  private final MainActivity activity;
  /**
   * Runs after a transfer ends as either sent or rejected, so the caller can refresh.
   */
  private final Runnable changed;
  private final String owner;
  /**
   * Extra condition that active() checks; the wallet entry point passes one that is always true.
   */
  private final BooleanSupplier currentScope;
  /**
   * Holds at most one pending request per account, stored as JSON under the owner's username.
   */
  private final SharedPreferences prefs;
  /**
   * Blocks a second submit while a transfer call is waiting for its reply.
   */
  private boolean saving;

  private WalletTransfer(MainActivity activity, Runnable changed,
      BooleanSupplier currentScope) {
    this.activity = activity;
    this.changed = changed;
    // Captured once at construction; active() compares it with the live username, so switching
    // accounts makes this instance inert.
    owner = activity.api.username();
    this.currentScope = currentScope;
    prefs = activity.getSharedPreferences("bowen_pending_coin_transfer", 0);
  }

  static void open(MainActivity activity, Runnable changed) {
    var transfer = new WalletTransfer(activity, changed, () -> true);
    if (!transfer.checkLogin()) {
      return;
    }
    // A saved request takes priority, so a new transfer cannot start until the old one is settled.
    var pending = transfer.pending();
    if (pending != null) {
      transfer.resume(pending);
    } else {
      transfer.whenAvailable(() -> transfer.friends("",
          new ArrayList<>(), new LinkedHashSet<>()));
    }
  }

  static void openPeer(MainActivity activity, String username,
      String nickname, BooleanSupplier currentScope, Runnable changed) {
    if (currentScope == null || !validUser(username)) return;
    var transfer = new WalletTransfer(activity, changed, currentScope);
    // Sending to yourself is refused silently.
    if (!transfer.checkLogin() || !transfer.active()
        || transfer.owner.equals(username)) return;
    var pending = transfer.pending();
    if (pending != null) {
      // Resumes only if the saved request is for this same peer; otherwise the user is sent to the
      // wallet instead.
      if (username.equals(pending.optString("recipient"))) {
        transfer.resume(pending);
      } else {
        activity.toast("另一个会话有未确认的转账，请先到钱包核对。");
      }
      return;
    }
    transfer.whenAvailable(() -> transfer.form(MainActivity.json(
        "username", username,
        "nickname", nickname == null || nickname.isEmpty()
            ? username : nickname)));
  }

  private boolean checkLogin() {
    if (owner == null || owner.isEmpty()) {
      activity.toast("请先登录");
      return false;
    }
    return true;
  }

  /**
   * Runs the action only if the reply has enabled set to Boolean true and version is an Integer
   * equal to 1; a missing, string or non-integer version is treated as not available.
   */
  private void whenAvailable(Runnable action) {
    if (!active()) return;
    activity.api.put(SESSION, MainActivity.json(
        "action", "credit_transfer_capabilities",
        "args", new JSONObject()), (result, error) -> {
      if (!active()) return;
      if (error != null || result == null
          || !Boolean.TRUE.equals(result.opt("enabled"))
          || !(result.opt("version") instanceof Integer)
          || result.optInt("version") != 1) {
        activity.toast("好友转账暂未开放。");
        return;
      }
      action.run();
    });
  }

  /**
   * Parses a coin string into cents: "12.5" becomes 1250. The pattern allows up to five integer
   * digits and two decimals, and the range check keeps values from 1 to 1,000,000 cents. That
   * rejects "0" and "0.00", and also rejects "99999.99".
   */
  static Long cents(String value) {
    if (value == null || !value.matches("(?:0|[1-9][0-9]{0,4})(?:\\.[0-9]{1,2})?")) {
      return null;
    }
    try {
      long cents = new BigDecimal(value).movePointRight(2).longValueExact();
      return cents > 0 && cents <= 1_000_000L ? cents : null;
    } catch (ArithmeticException ignored) {
      return null;
    }
  }

  private boolean active() {
    return !activity.isFinishing() && !activity.isDestroyed()
        && owner.equals(activity.api.username())
        && currentScope.getAsBoolean();
  }

  private static boolean validUser(String username) {
    return username != null && username.matches("[a-z0-9_]{3,32}");
  }

  /**
   * Returns the saved request only if its id is 36 hex or dash characters, its recipient is a
   * valid username, and its amount parses with cents(). Unreadable JSON or a malformed record
   * gives null, which callers treat as nothing pending.
   */
  private JSONObject pending() {
    try {
      var value = new JSONObject(prefs.getString(owner, "{}"));
      if (!value.optString("request_id").matches("[a-f0-9-]{36}")
          || !validUser(value.optString("recipient"))
          || cents(value.optString("amount")) == null) {
        return null;
      }
      return value;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Deletes the record only if it still has the same request id, so a late reply for one request
   * cannot erase a different one.
   */
  private void clear(JSONObject expected) {
    var current = pending();
    if (current != null && current.optString("request_id")
        .equals(expected.optString("request_id"))) {
      prefs.edit().remove(owner).apply();
    }
  }

  /**
   * Loads friends one page at a time. found and usernames carry over between pages, so each dialog
   * lists every friend loaded so far, followed by a load-more entry when there is another page.
   */
  private void friends(String after, ArrayList<JSONObject> found,
      LinkedHashSet<String> usernames) {
    if (!active()) return;
    activity.api.get(FRIENDS + (after.isEmpty() ? "" : "&after=" + after),
        (result, error) -> {
          if (!active()) return;
          if (error != null || result == null) {
            activity.toast("暂时无法读取好友列表，请重试");
            return;
          }
          var items = result.optJSONArray("items");
          if (items == null) {
            activity.toast("暂时无法读取好友列表");
            return;
          }
          var cursor = "";
          for (int index = 0; index < items.length(); ++index) {
            var item = items.optJSONObject(index);
            if (item == null) continue;
            var account = item.optString("username");
            if (!validUser(account)) continue;
            // The owner and any username already seen are skipped. The cursor still moves past
            // them, so paging continues.
            if (!owner.equals(account) && usernames.add(account)) {
              found.add(item);
            }
            cursor = account;
          }
          // Paging also stops if the cursor did not move past the previous one; this prevents
          // asking for the same page again and again.
          var more = result.optBoolean("has_more")
              && !cursor.isEmpty() && !cursor.equals(after);
          // For example, three friends plus a further page gives four entries, with "load more" at
          // index 3.
          var count = found.size() + (more ? 1 : 0);
          if (count == 0) {
            activity.toast("你还没有可以转账的互关好友");
            return;
          }
          var names = new String[count];
          for (int index = 0; index < found.size(); ++index) {
            var item = found.get(index);
            var account = item.optString("username");
            names[index] = item.optString("nickname", account)
                + "  @" + account;
          }
          if (more) names[count - 1] = "加载更多好友";
          var finalCursor = cursor;
          new AlertDialog.Builder(activity).setTitle("选择互关好友")
              .setItems(names, (dialog, choice) -> {
                // The index equal to found.size() can only be the load-more entry.
                if (choice == found.size() && more) {
                  friends(finalCursor, found, usernames);
                } else if (choice >= 0 && choice < found.size()) {
                  form(found.get(choice));
                }
              }).setNegativeButton("取消", null).show();
        });
  }

  private void form(JSONObject friend) {
    if (!active()) return;
    var username = friend.optString("username");
    var nickname = friend.optString("nickname", username);
    if (!validUser(username)) return;
    var layout = activity.column();
    layout.setPadding(activity.dp(17), 0, activity.dp(17), 0);
    activity.add(layout, activity.label("转给 " + nickname + "  @" + username,
        15, 0xff241935, true), 0);
    var editor = new EditText(activity);
    editor.setSingleLine(true);
    editor.setHint("潼币金额");
    editor.setInputType(InputType.TYPE_CLASS_NUMBER
        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // Eight characters is exactly enough for "10000.00".
    editor.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(8)
    });
    activity.add(layout, editor, 5);
    var error = activity.label("", 13, 0xff655777, false);
    activity.add(layout, error, 4);
    var dialog = new AlertDialog.Builder(activity)
        .setTitle("转潼币")
        .setView(layout)
        .setNegativeButton("取消", null)
        .setPositiveButton("下一步", null)
        .create();
    dialog.show();
    // The click handler is attached after show() and replaces the dialog's default dismiss, so
    // invalid input keeps the form open and shows an error.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      var amount = cents(editor.getText().toString().trim());
      if (amount == null) {
        error.setText("请输入 0.01 至 10,000 潼币，最多两位小数。");
        return;
      }
      if (!active()) return;
      var account = activity.api.cachedAccount();
      // If the balance is unknown, the balance check and the remaining-balance estimate are both
      // skipped.
      var balance = AccountPages.balance(account);
      if (balance != null && balance < amount) {
        error.setText("余额不足。可以先刷新钱包余额。");
        return;
      }
      // Each press of "next" makes a new id. The amount is stored as CoinText.amount text, which
      // pending() later parses again with cents(), so that text must stay in a format cents()
      // accepts.
      var id = UUID.randomUUID().toString();
      var request = MainActivity.json("recipient", username,
          "amount", CoinText.amount(amount), "request_id", id);
      var estimate = balance == null
          ? "" : "\n转完预计剩余 " + CoinText.amount(balance - amount) + " 潼币";
      dialog.dismiss();
      new AlertDialog.Builder(activity).setTitle("确认转账")
          .setMessage("收款人：" + nickname + "  @" + username
              + "\n转出：" + CoinText.amount(amount) + " 潼币" + estimate
              + "\n\n到账后不能撤回。")
          .setNegativeButton("取消", null)
          .setPositiveButton("确认转出", (ignored, which) -> {
            // An existing saved request blocks a second confirmation.
            if (!active() || pending() != null) return;
            // commit() writes synchronously, so the request is stored before any network call; if
            // the write fails, nothing is sent.
            if (!prefs.edit().putString(owner, request.toString()).commit()) {
              activity.toast("本机无法记录请求，未提交转账");
              return;
            }
            send(request);
          }).show();
    });
  }

  /**
   * Asks the server for the status of the saved id. If the status is final, the record is cleared;
   * otherwise the user can retry with the same request and the same id.
   */
  private void resume(JSONObject saved) {
    activity.api.put(SESSION, MainActivity.json(
        "action", "credit_transfer_status",
        "args", MainActivity.json("request_id",
            saved.optString("request_id"))), (result, error) -> {
          if (!active()) return;
          if (resolve(saved, result, error)) return;
          new AlertDialog.Builder(activity).setTitle("有一笔转账未确认")
              .setMessage("转给 @" + saved.optString("recipient") + " · "
                  + saved.optString("amount") + " 潼币。\n"
                  + "重试将用同一个请求，不会重复扣款。")
              .setNegativeButton("稍后查看", null)
              .setPositiveButton("按原请求重试",
                  (ignored, which) -> send(saved))
              .show();
        });
  }

  private void send(JSONObject request) {
    if (!active() || saving) return;
    whenAvailable(() -> submit(request));
  }

  private void submit(JSONObject request) {
    // Re-reads the saved record and sends only if its id matches, so a request that was cleared or
    // replaced in the meantime is never posted.
    var saved = pending();
    if (!active() || saving || saved == null
        || !request.optString("request_id").equals(
            saved.optString("request_id"))) return;
    saving = true;
    activity.api.put(SESSION, MainActivity.json(
        "action", "credit_transfer", "args", request), (result, error) -> {
          // Reset before the active() check, so later sends are not blocked even when this reply
          // is ignored.
          saving = false;
          if (!active()) return;
          if (!resolve(request, result, error)) {
            activity.toast("暂未确认，请重新打开转账查看或按原请求重试");
          }
        });
  }

  /**
   * Returns true only when the reply echoes the request id and reports "sent" or "rejected". Any
   * other status keeps the record so it can be resumed later.
   */
  private boolean resolve(JSONObject request, JSONObject result, String error) {
    if (error != null || result == null || !request.optString("request_id")
        .equals(result.optString("request_id"))) {
      return false;
    }
    var status = result.optString("status");
    if ("sent".equals(status)) {
      clear(request);
      activity.toast("转账成功，聊天中可查看记录");
      changed.run();
      return true;
    }
    if ("rejected".equals(status)) {
      clear(request);
      // Shows the server's error text when one is given, otherwise a default message.
      activity.toast(result.optString("error", "转账未成功，没有扣除潼币"));
      changed.run();
      return true;
    }
    return false;
  }
}
