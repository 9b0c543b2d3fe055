/*
 * Settings are built once per process. The defaults from a JSON literal are overlaid with the JSON
 * string stored under "settings" in the "micflow" preferences. The result is cached in a static
 * volatile field using double-checked locking, so later calls share one object. isArabic reads
 * "lang" from it and falls back to the device locale.
 */
package app.audio;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsStore {
    public static volatile JSONObject cachedSettings = null;
    public static final SettingsStore INSTANCE = new SettingsStore();

    public final boolean isArabic(android.content.Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        CharSequence lang = getSettings(c).optString("lang");
        Intrinsics.checkNotNull(lang);
        // An empty lang means follow the system language.
        return lang.length() == 0 ? Intrinsics.areEqual(java.util.Locale.getDefault().getLanguage(), "ar") : lang.equals("ar");
    }

    public final JSONObject getSettings(android.content.Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        JSONObject cached = SettingsStore.cachedSettings;
        JSONObject obj;
        // The fast path reads the volatile cache without locking.
        if (cached != null) { obj = cached; }
        else {
            synchronized (this) {
                // The cache is rechecked under the lock so that two first callers don't both build
                // it.
                JSONObject cached2 = SettingsStore.cachedSettings;
                if (cached2 != null) { obj = cached2; }
                else {
                    JSONObject base;
                    try {
                        base = new JSONObject("{\"inKey\":\"\",\"outKey\":\"\",\"vol\":100,\"clean\":false,\"guard\":true,\"echoCut\":true,\"hearing\":false,\n        \"eqPreset\":\"flat\",\"bass\":0,\"mid\":0,\"treble\":0,\"fx\":\"none\",\"fxAmount\":80,\n        \"musicVol\":70,\"duck\":true,\"delay\":\"low\",\"theme\":\"system\",\"lang\":\"\"}");
                    } catch (org.json.JSONException e) {
                        // The JSONException is checked, so it is rethrown unchecked.
                        throw sneakyThrow(e);
                    }
                    String raw = c.getApplicationContext().getSharedPreferences("micflow", android.content.Context.MODE_PRIVATE).getString("settings", null);
                    if (raw != null) {
                        try {
                            // An unparsable stored string is ignored, and the defaults alone are
                            // used.
                            JSONObject parsed = new JSONObject(raw);
                            java.util.Iterator<String> keys = parsed.keys();
                            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                            while (keys.hasNext()) {
                                String k = keys.next();
                                // Stored keys override the defaults, and keys that are not in the
                                // defaults are kept too.
                                base.put(k, parsed.get(k));
                            }
                        } catch (Exception ignored) {}
                    }
                    // Nothing here refreshes the cache, and callers all get this same object, so
                    // any change one caller makes is seen by the others.
                    SettingsStore.cachedSettings = base;
                    obj = base;
                }
            }
        }
        return obj;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original exception propagates as is. The return type
        // lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
