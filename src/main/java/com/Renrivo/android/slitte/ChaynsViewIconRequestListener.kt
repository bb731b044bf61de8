/*
 * Glide request listener that logs the exception when a drawable fails to load and does nothing
 * when it loads.
 */
package com.Renrivo.android.slitte

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.tobit.utilities.logger.Log

internal class ChaynsViewIconRequestListener : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        Log.d(SlitteActivity.TAG, e!!)
        // Both methods return false, so Glide goes on with its normal handling, such as passing
        // the failure or the resource on to the target.
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        return false
    }
}
