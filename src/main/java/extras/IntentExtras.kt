package extras

import android.content.Intent
import android.os.Parcelable
import androidx.core.content.IntentCompat

/** Reads a Parcelable extra of the given class; null when absent or of another type. */
fun <T : Parcelable> Intent.getExtra(name: String, clazz: Class<T>): T? =
    IntentCompat.getParcelableExtra(this, name, clazz)
