package app.elvitix.freevpn.proxyvpnmaster

import android.content.Context

/** The preferences file [name]; callers open it with mode "read" to read and "edit" to write. */
class PrefsHelper(context: Context, name: String, mode: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun readInt(key: String): Int = prefs.getInt(key, 0)

    fun writeInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }
}
