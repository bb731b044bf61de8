/*
 * Runs 300 ms after ShowTappsTask as the next step of the startup chain. It calls
 * showHideChaynsLocationFragment and then setFragmentNew, in that order, for the page ID it was
 * given, selects the first tapp when that is the page, and records the page as current in
 * TabManager. When a query builder exists, it posts SelectFirstTappTask 8 seconds later.
 */
package com.Renrivo.android.slitte

import android.os.Handler

import com.Renrivo.android.slitte.manager.TabManager
import com.tobit.utilities.logger.Log

internal class ShowCurrentTappTask(internal val parent: ShowTappsTask?, private val currentPageId: Int) : Runnable {
    override fun run() {
        Log.d("MA-TEST", "currentPageId: $currentPageId")
        parent!!.parent!!.parent!!.navigationManager?.showHideChaynsLocationFragment(currentPageId, false)
        parent.parent!!.parent!!.navigationManager?.setFragmentNew(currentPageId, true)
        if (currentPageId == SlitteActivity.firstTappId) parent.parent!!.parent!!.selectFirstTapp()
        TabManager.getINSTANCE().currentTappId = currentPageId
        if (parent.parent!!.parent!!.queryBuilder != null) Handler().postDelayed(SelectFirstTappTask(this), 8000)
    }

}
