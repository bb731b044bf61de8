package com.Renrivo.android.slitte

import android.graphics.BitmapFactory
import android.util.Base64

/** Shows a base64 icon on the bottom bar's item at the index. */
internal class BottomNavigationBase64IconTask(private val task: SetBottomNavigationItemsTask, private val base64: String?, private val index: Int) : Runnable {
    override fun run() {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        task.activity.changeBottomMenuItemIcon(index, bitmap)
    }
}
