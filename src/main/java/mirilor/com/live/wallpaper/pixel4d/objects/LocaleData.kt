package mirilor.com.live.wallpaper.pixel4d.objects

import androidx.annotation.Keep
import java.io.Serializable

/**
 * A place: a wallpaper server (with its ip) or a time zone's location. Serialized in R.raw.tzones,
 * so its serialVersionUID stays fixed.
 */
@Keep
class LocaleData(val name: String, var lat: Double, var lng: Double) : Serializable {
    var ip: String = ""

    companion object {
        private const val serialVersionUID = 1L
    }
}
