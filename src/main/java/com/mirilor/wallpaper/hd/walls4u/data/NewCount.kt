/*
 * Immutable triple of Long values; toString prints ids under the label lastId.
 */
package com.mirilor.wallpaper.hd.walls4u.data

import androidx.annotation.Keep

@Keep
data class NewCount(val ids: Long, val latest : Long, val tStamp: Long = 0L) {
    override fun toString(): String {
        return "LastID(lastId=$ids, latest=$latest, tStamp=$tStamp)"
    }
}
