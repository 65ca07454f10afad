/*
 * Synchronizes phone settings with the server in one POST. sync sends the restriction state, app
 * version, SDK level, pending local changes, a value snapshot and any unsynced PIN hash. It then
 * stores the reply's settings, source, name, admin account and clock offset, and updates the PIN
 * when the server holds a different one. Finally it clears the pending keys the server took, and
 * calls LocalPolicy.applyAll. Local edits go in through localChange, and verify checks a password
 * against a stored PBKDF2 hash.
 */
package net.mirabex.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class PhoneSettings {
  static final String[] KEYS = { "blockDebugging", "blockUsbFileTransfer", "blockAddUser" };
  static final String[] STATE = { "debuggingBlocked", "usbFileTransferBlocked", "addUserBlocked" };

  private PhoneSettings() {
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("mirabex", Context.MODE_PRIVATE);
  }

  static long now(Context context) {
    return LocalPolicy.now(context);
  }

  static String sync(Context context) {
    SharedPreferences prefs = prefs(context);
    try {
      // Migration runs first, before any LocalPolicy data below is read.
      LocalPolicy.migrate(context);
      JSONObject sent = new JSONObject();
      sent.put("state", Policy.restrictionState(context));
      try {
        sent.put("mdmVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
      } catch (Exception ignored) {
      }
      sent.put("sdk", Build.VERSION.SDK_INT);
      // Pending local changes go with the newest change time; the per-key times go beside them.
      JSONObject pending = LocalPolicy.pending(context);
      if (pending.length() > 0) {
        JSONObject out = new JSONObject();
        JSONObject values = LocalPolicy.values(context);
        long newest = 0;
        Iterator<String> keys = pending.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          JSONObject value = values.optJSONObject(key);
          // A pending key with no stored value is left out. Change times 100 and 250 give
          // changedAt 250.
          if (value == null) continue;
          out.put(key, value.get("v"));
          newest = Math.max(newest, pending.optLong(key));
        }
        out.put("changedAt", newest);
        sent.put("pending", out);
        sent.put("pendingAt", pending);
      }
      // The phone's current values go along as a snapshot.
      JSONObject snapshot = PhoneWinsCore.snapshot(LocalPolicy.values(context));
      if (snapshot.length() > 0) sent.put("snapshot", snapshot);
      long pinAt = prefs.getLong("pin_at", 0L);
      // The PIN hash is sent only if it changed after the last confirmed sync. pin_synced_at moves
      // only when the reply sets adminPinSaved, so an unconfirmed PIN is sent again next time.
      if (Pin.has(context) && pinAt > prefs.getLong("pin_synced_at", 0L))
        sent.put("adminPin", new JSONObject().put("passwordHash", prefs.getString("pin_hash", "")).put("updatedAt", pinAt));

      JSONObject body = Api.json("POST", "/api/device/settings", sent);
      SharedPreferences.Editor editor = prefs.edit();
      // Stores server time minus local time: a server time of 1000500 against a local 1000000
      // stores 500.
      if (body.optLong("serverTimeMs", 0L) > 0) editor.putLong("clock_offset", body.optLong("serverTimeMs") - System.currentTimeMillis());
      if (sent.has("adminPin") && body.optBoolean("adminPinSaved", false)) editor.putLong("pin_synced_at", pinAt);

      JSONObject admin = body.optJSONObject("admin");
      // The admin account is kept only when its hash has the pbkdf2-sha256 prefix that verify
      // expects.
      if (admin != null && admin.optString("passwordHash", "").startsWith("pbkdf2-sha256$")) {
        editor.putString("admin_user", admin.optString("username", "admin"));
        editor.putString("admin_hash", admin.optString("passwordHash"));
      }
      if (body.has("name") && !body.isNull("name")) editor.putString("phone_name", body.optString("name"));
      editor.putString("mdm_settings", body.optJSONObject("settings") == null ? "{}" : body.getJSONObject("settings").toString());
      editor.putString("mdm_source", body.optJSONObject("source") != null ? body.getJSONObject("source").toString() : "{}");
      editor.putLong("mdm_synced_at", System.currentTimeMillis());
      // commit writes synchronously, so the stored reply is in place before the PIN and policy
      // steps run. An exception after this point leaves it stored while the result still says not
      // synced.
      editor.commit();
      // A changed PIN saved on the MDM side is written to the phone as well.
      if (admin != null && "mdm".equals(admin.optString("source"))
          && admin.optString("passwordHash", "").startsWith("pbkdf2-sha256$")
          && !admin.optString("passwordHash").equals(prefs.getString("pin_hash", "")))
        Pin.fromServer(context, admin.optString("passwordHash"), admin.optLong("updatedAt", 0L));

      // Work out which pending keys can be cleared, then apply the server's settings.
      Set<String> committed = PhoneWinsCore.clearable(
          sent.has("pendingAt") ? pending : null, LocalPolicy.pending(context),
          body.optJSONObject("keyResults"), body.optJSONObject("keyAt"),
          body.optJSONObject("settings"), body.optJSONObject("source"),
          LocalPolicy.values(context));
      // committed is worked out before fromServer runs, and the sent pending set is passed only
      // when it was actually sent.
      LocalPolicy.fromServer(context, body.optJSONObject("settings"), body.optJSONObject("source"),
          body.optJSONObject("keyAt"), body.optLong("updatedAt", 0), committed);
      if (body.has("dbEpoch")) prefs.edit().putString("settings_epoch", body.optString("dbEpoch")).apply();
      LocalPolicy.applyAll(context);
      return "phone settings synced";
    } catch (Exception error) {
      // Exceptions from any step become a status string instead of propagating.
      return "phone settings not synced (" + error.getMessage() + ")";
    }
  }

  // A change made on the phone goes through LocalPolicy.
  static String localChange(Context context, String key, Object value) throws Exception {
    return LocalPolicy.setLocal(context, key, value);
  }

  static DevicePolicyManager owner(Context context) {
    return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  static ComponentName who(Context context) {
    return new ComponentName(context, MiraBexAdminReceiver.class);
  }

  /**
   * The stored form is pbkdf2-sha256$rounds$salt$hash with base64 salt and hash. The probe is
   * derived with the same salt and rounds at the hash's length, so a 32-byte hash gives a 256-bit
   * key.
   */
  static boolean verify(String password, String stored) {
    try {
      String[] parts = stored.split("\\$");
      if (parts.length != 4 || !"pbkdf2-sha256".equals(parts[0])) return false;
      int rounds = Integer.parseInt(parts[1]);
      byte[] salt = Base64.decode(parts[2], Base64.DEFAULT);
      byte[] hash = Base64.decode(parts[3], Base64.DEFAULT);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      byte[] probe = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, rounds, hash.length * 8)).getEncoded();
      // MessageDigest.isEqual takes the same time wherever the bytes first differ.
      return MessageDigest.isEqual(probe, hash);
    } catch (Exception ignored) {
      // A null or malformed stored value, a bad round count or bad base64 all end here as false.
      return false;
    }
  }
}
