/*
 * Runs as the delayed last step of the startup chain: it climbs four parent links to the object
 * that holds the query builder and sends it a FIRSTTAPP select event for the first tapp ID.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.events.OnSelectTapEvent

internal class SelectFirstTappTask(private val parent: ShowCurrentTappTask?) : Runnable {
    override fun run() {
        parent!!.parent!!.parent!!.parent!!.onSelectTabEvent(
            OnSelectTapEvent(
                SlitteActivity.firstTappId,
                parent.parent!!.parent!!.parent!!.queryBuilder,
                OnSelectTapEvent.TapEventType.FIRSTTAPP,
                false
            )
        )
    }
}
