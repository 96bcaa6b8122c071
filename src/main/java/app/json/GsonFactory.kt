/*
 * Returns a new default Gson on each call, not JsonUtils' shared one.
 */
package app.json

import com.google.gson.Gson

object GsonFactory {
    @JvmStatic
    fun create(): Gson = Gson()
}
