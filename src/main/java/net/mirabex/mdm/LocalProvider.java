/*
 * Serves cross-process call() requests only; query, insert, update, delete and getType are inert
 * stubs. Each call is checked first against the released state and then against the caller's uid
 * via BrowserLink, and only then dispatched by method name. Every outcome, including a thrown
 * exception, comes back as a Bundle with an "ok" flag and, on failure, an "error" string.
 */
package net.mirabex.mdm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import org.json.JSONObject;

// Call surface for the browser: "hello" and "browser_report", answered only
// to an allowed caller and only while not released.
public final class LocalProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

  @Override public Bundle call(String method, String arg, Bundle extras) {
    Bundle out = new Bundle();
    // The uid must be read before clearCallingIdentity, because after clearing, Binder identity
    // lookups see this process instead of the caller.
    int uid = Binder.getCallingUid();
    long ident = Binder.clearCallingIdentity();
    try {
      if (Release.released(getContext())) { out.putBoolean("ok", false); out.putString("error", "released"); return out; }
      if (!BrowserLink.callerIsBrowser(getContext(), uid)) { out.putBoolean("ok", false); out.putString("error", "caller not allowed"); return out; }
      if ("hello".equals(method)) {
        out.putBoolean("ok", true);
        out.putInt("version", 7);
        return out;
      }
      if ("browser_report".equals(method)) {    // report JSON, at most 512 KiB
        String json = extras == null ? null : extras.getString("json");
        // A null extras, a missing "json" key or a string longer than 524288 chars is rejected
        // before parsing; malformed JSON instead throws from the JSONObject constructor and ends
        // in the catch with its message.
        if (json == null || json.length() > 512 * 1024) { out.putBoolean("ok", false); out.putString("error", "bad report"); return out; }
        BrowserLink.report(getContext(), new JSONObject(json));
        // push runs only if report returned without throwing.
        BrowserLink.push(getContext());
        out.putBoolean("ok", true);
        return out;
      }
      out.putBoolean("ok", false);
      out.putString("error", "unknown call");
      return out;
    } catch (Exception e) {
      out.putBoolean("ok", false);
      out.putString("error", String.valueOf(e.getMessage()));
      return out;
    } finally {
      // Being in finally, the restore covers every early return and the catch path, so the
      // caller's identity is back in place whatever the outcome.
      Binder.restoreCallingIdentity(ident);
    }
  }
}
