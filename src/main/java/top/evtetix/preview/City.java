/*
 * Fixed set of cities, each with display text, a host, a brand icon and map coordinates. The
 * chosen city is saved in private preferences so it can be restored later, and any unknown choice
 * falls back to MEYBOD.
 */
package top.evtetix.preview;

import android.content.Context;
import android.content.SharedPreferences;

public enum City {
    MEYBOD("meybod", "میبد", "میبد من", "preview.example", R.drawable.city_meybod, 32.259, 54.016),
    YAZD("yazd", "یزد", "یزدما", "second.preview.example", R.drawable.city_yazd, 31.8974, 54.3569),
    ARDAKAN("ardakan", "اردکان", "اردکان تو", "third.preview.example", R.drawable.city_ardakan, 32.3063, 54.016);

    public final String id, label, title, host;
    final int brandIcon; public final double latitude, longitude;

    City(String id, String label, String title, String host, int brandIcon, double latitude, double longitude) {
        this.id = id; this.label = label; this.title = title; this.host = host;
        this.brandIcon = brandIcon; this.latitude = latitude; this.longitude = longitude;
    }

    /**
     * Unknown or null ids resolve to edition() rather than null, including a missing preference.
     * city.id.equals(null) is simply false, so a null id is handled too.
     */
    static City fromId(String id) { final City city = knownCity(id); return city == null ? edition() : city; }
    static City edition() { final City city = knownCity("meybod"); return city == null ? MEYBOD : city; }

    private static City knownCity(String id) {
        for (City city : values()) { if (city.id.equals(id)) return city; }
        return null;
    }

    /**
     * Reads the "city" key of the "MainActivity" preferences file, the same key remember() writes.
     */
    static City lastUsed(Context context) { return fromId(preferences(context).getString("city", null)); }

    /**
     * apply() writes to disk asynchronously, but a following lastUsed call already sees the new
     * in-memory value.
     */
    void remember(Context context) { preferences(context).edit().putString("city", id).apply(); }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

}
