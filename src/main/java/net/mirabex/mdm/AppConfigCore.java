/*
 * Pure app-settings rules, no Android calls: the Field a schema entry becomes, validation of
 * requested values against the schema, reset and merge of a bundle's typed values, the keys
 * MiraBex manages itself (managedWhy), the form widget and editability of a field, value wording
 * and the schema fingerprint.
 */
package net.mirabex.mdm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validation and merging for app settings (managed configurations);
 * used by [AppConfig].
 */
final class AppConfigCore {
  private AppConfigCore() {}

  /** One declared setting; entries/entryValues are never null. */
  static final class Field {
    final String key, type, title, description;
    final Object def;
    final String[] entries, entryValues;

    Field(String key, String type, String title, String description, Object def,
          String[] entries, String[] entryValues) {
      this.key = key;
      this.type = type;
      this.title = title;
      this.description = description;
      this.def = def;
      this.entries = entries == null ? new String[0] : entries;
      this.entryValues = entryValues == null ? new String[0] : entryValues;
    }
  }

  /**
   * Keys MiraBex writes itself: the Launcher's lock list (Lock.pushLauncher) and the enrollment
   * codes of the Store (set only through a "store_pair" pairing) and the Browser.
   */
  static String managedWhy(String pkg, String key) {
    if (Lock.LAUNCHER.equals(pkg)
        && ("locked_packages".equals(key) || "locked_packages_csv".equals(key)))
      return "Set by MiraBex from the locked apps";
    if ("net.mirabex.store".equals(pkg) && "enrollment_code".equals(key))
      return "Set by MiraBex when the Store is paired";
    if (Policy.BROWSER_PKG.equals(pkg) && "enrollment_code".equals(key))
      return "Set by MiraBex when the Browser is enrolled";
    return null;
  }

  /** The pairing that may write a managed key, or null when none may. */
  static String pairingFor(String pkg, String key) {
    return "net.mirabex.store".equals(pkg) && "enrollment_code".equals(key) ? "store_pair" : null;
  }

  /** The form input for a field; "none" for types the form can't edit. */
  static String widget(Field f, String pkg) {
    switch (f.type) {
      case "bool": return "switch";
      case "integer": return "number";
      case "string": return "text";
      case "choice": return "select";
      case "multi-select": return "checkboxes";
      default: return "none";  // hidden / bundle / bundle_array
    }
  }

  /** Editable here: a type the form can edit, and not a key MiraBex manages. */
  static boolean editable(Field f, String pkg) {
    return !"none".equals(widget(f, pkg)) && managedWhy(pkg, f.key) == null;
  }

  static Map<String, Field> index(List<Field> schema) {
    Map<String, Field> m = new LinkedHashMap<>();
    for (Field f : schema) m.put(f.key, f);
    return m;
  }

  /**
   * Checks every requested key against the schema and returns the typed values (null = back to
   * the default), in request order. Throws IllegalArgumentException with the reason for the first
   * bad key.
   */
  static Map<String, Object> validate(String pkg, List<Field> schema,
                                      Map<String, Object> requested, String pairing) {
    Map<String, Field> byKey = index(schema);
    Map<String, Object> out = new LinkedHashMap<>();
    if (requested == null) return out;
    for (Map.Entry<String, Object> e : requested.entrySet()) {
      String k = e.getKey();
      Field f = byKey.get(k);
      if (f == null) throw new IllegalArgumentException(pkg + " has no setting \"" + k + "\"");
      String why = managedWhy(pkg, k);
      if (why != null && (pairing == null || !pairing.equals(pairingFor(pkg, k))))
        throw new IllegalArgumentException(k + " is managed by MiraBex: " + why);
      if ("none".equals(widget(f, pkg)))
        throw new IllegalArgumentException(k + " (" + f.type + ") can't be set here");
      Object v = e.getValue();
      out.put(k, v == null ? null : typed(f, v));
    }
    return out;
  }

  /** The value converted to the field's type, or IllegalArgumentException. */
  static Object typed(Field f, Object v) {
    switch (f.type) {
      case "bool":
        if (v instanceof Boolean) return v;
        if ("true".equals(v) || "false".equals(v)) return Boolean.valueOf((String) v);
        throw new IllegalArgumentException(f.key + " must be true or false");
      case "integer":
        try {
          if (v instanceof String) return Integer.valueOf(((String) v).trim());
          if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).intValue())
            return ((Number) v).intValue();
        } catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException(f.key + " must be a whole number");
      case "string":
        if (v instanceof String) return v;
        throw new IllegalArgumentException(f.key + " must be text");
      case "choice":
        if (v instanceof String && (f.entryValues.length == 0 || indexOf(f, (String) v) >= 0))
          return v;
        throw new IllegalArgumentException(f.key + " must be one of " + join(List.of(f.entryValues), ", "));
      default: {  // multi-select
        List<Object> in = new ArrayList<>();
        if (v instanceof String[]) Collections.addAll(in, (Object[]) v);
        else if (v instanceof List) in.addAll((List<?>) v);
        else throw new IllegalArgumentException(f.key + " must be a list");
        String[] out = new String[in.size()];
        for (int i = 0; i < out.length; i++) {
          Object s = in.get(i);
          if (!(s instanceof String) || (f.entryValues.length > 0 && indexOf(f, (String) s) < 0))
            throw new IllegalArgumentException(f.key + ": " + s + " is not one of its choices");
          out[i] = (String) s;
        }
        return out;
      }
    }
  }

  static int indexOf(Field f, String value) {
    for (int i = 0; i < f.entryValues.length; i++) if (f.entryValues[i].equals(value)) return i;
    return -1;
  }

  /**
   * The bundle with every declared, unmanaged key removed, so the app falls back to its own
   * defaults; managed keys and keys outside the schema are kept.
   */
  static Map<String, Object> reset(String pkg, List<Field> schema, Map<String, Object> current) {
    Map<String, Object> out = new LinkedHashMap<>(current);
    for (Field f : schema) if (managedWhy(pkg, f.key) == null) out.remove(f.key);
    return out;
  }

  /** current with the cleaned values laid over it; a null value removes the key. */
  static Map<String, Object> merge(Map<String, Object> current, Map<String, Object> cleaned) {
    Map<String, Object> out = new LinkedHashMap<>(current);
    for (Map.Entry<String, Object> e : cleaned.entrySet()) {
      if (e.getValue() == null) out.remove(e.getKey());
      else out.put(e.getKey(), e.getValue());
    }
    return out;
  }

  /** A value in words: On/Off, choice labels instead of values, "not set" for null. */
  static String describe(Field f, Object v) {
    if (v == null) return "not set";
    if (v instanceof Boolean) return (Boolean) v ? "On" : "Off";
    if (v instanceof String[]) {
      List<String> labels = new ArrayList<>();
      for (String s : (String[]) v) labels.add(choiceLabel(f, s));
      return labels.isEmpty() ? "none" : join(labels, ", ");
    }
    if (v instanceof String) return "choice".equals(f.type) ? choiceLabel(f, (String) v) : (String) v;
    return String.valueOf(v);
  }

  static String choiceLabel(Field f, String value) {
    int i = indexOf(f, value);
    return i >= 0 && i < f.entries.length && f.entries[i] != null ? f.entries[i] : value;
  }

  static String join(List<String> parts, String sep) {
    return String.join(sep, parts);
  }

  /** SHA-256 hex of the ids in sorted order, so listing order does not move it. */
  static String identityHash(List<String> ids) {
    List<String> sorted = new ArrayList<>(ids);
    Collections.sort(sorted);
    try {
      byte[] d = MessageDigest.getInstance("SHA-256")
        .digest(String.join("\n", sorted).getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : d) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
