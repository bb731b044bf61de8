package com.Renrivo.android.slitte

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/** Loads an icon from its URL and shows it on the bottom bar's item at the index. */
internal class BottomNavigationUrlIconTask(private val task: SetBottomNavigationItemsTask, private val url: String?, private val index: Int) : Runnable {
    override fun run() {
        Glide.with(task.activity).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                task.activity.changeBottomMenuItemIcon(index, resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }
}
