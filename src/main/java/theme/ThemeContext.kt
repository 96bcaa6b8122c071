/*
 * Wraps a context in an AppCompat alert dialog theme chosen by mode. DARK picks the dark theme and
 * LIGHT the light one. Any other value picks the DayNight theme, which follows the system setting.
 */
package theme

import android.content.Context
import androidx.appcompat.view.ContextThemeWrapper
import chat.ThemeModes

/** A context that wears the dialog theme of the given [chat.ThemeModes] mode. */
class ThemeContext(base: Context, themeMode: Int) : ContextThemeWrapper(
    base,
    when (themeMode) {
        ThemeModes.DARK -> androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
        ThemeModes.LIGHT -> androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
        else -> androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog_Alert
    }
)
