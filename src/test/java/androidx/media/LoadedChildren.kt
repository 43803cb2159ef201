/*
 * Stands in for the car's side of a browse request: onResultSent keeps the sent list in items,
 * which stays null until the service sends a result.
 */
package androidx.media

import android.support.v4.media.MediaBrowserCompat

/** Takes what a MediaBrowserServiceCompat sends from onLoadChildren, as the car's browser would; Result's constructor is package-private. */
class LoadedChildren : MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>("car") {
    var items: List<MediaBrowserCompat.MediaItem>? = null

    override fun onResultSent(result: MutableList<MediaBrowserCompat.MediaItem>?) {
        items = result
    }
}
