/*
 * Shows the push notification settings screen: a list of per-type push preferences headed by a
 * master row, and, only inside the chayns app, a swipeable list of per-site push entries. onCreate
 * fills the list from SettingsManager, starts SlitteDataService and styles the screen. Tapping the
 * master row switches every child row on or off. Tapping an enabled child row opens a web dialog
 * whose answer rewrites that row's flags and the master state. onStop writes every row and the
 * site data back through SettingsManager and MyChaynsPushManager and sends them. The static
 * instance is set in onCreate and cleared in onDestroy, and the event bus is registered in
 * onResume and unregistered in onStop.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.ActionBarOverlayLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.Renrivo.android.chayns.api.models.PushSetting
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.adapters.PreferenceAdapter
import com.Renrivo.android.slitte.adapters.SitesPushPreferenceAdapter
import com.Renrivo.android.slitte.data.model.MyChaynsPushDatas
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Acts as the item click listener of the preference ListView and as the PushChanges receiver of
 * the site adapter, so both lists report back to this activity.
 */
class NewPushPreferenceActivity : BaseActivity(), AdapterView.OnItemClickListener, SitesPushPreferenceAdapter.PushChanges {

    /**
     * Row 0 is always the master preference with key 0; rows 1 to count-1 hold one pushType each,
     * which is why every loop over the adapter starts at 1.
     */
    private var preferenceAdapter: PreferenceAdapter? = null

    /**
     * Assigned only in setUpSitesRecyclerView, which runs only inside the chayns app; elsewhere it
     * stays null and onStop skips saving site data.
     */
    private var rvSitePush: RecyclerView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super so the screen slides in from the right; onBackPressed plays the
        // matching slide out to the right.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_preference)


        // Published for the companion accessor; onDestroy clears it only while it still points at
        // this activity.
        instance = this

        val ab = supportActionBar
        ab?.setDisplayShowTitleEnabled(false)
        val contentView = findViewById<ViewGroup>(android.R.id.content)
        // Outside the chayns app the ColorManager tapp background is used; inside it, a fixed dark
        // or light grey is chosen from the open location fragment's color mode or the system dark
        // mode.
        if (!SlitteApp.isChaynsApp()) {
            val cm: ColorManager = ColorManager.getINSTANCE()
            contentView.setBackgroundColor(cm.tappBackground)
        } else {
            val mode = SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode

            if (mode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this)) {

                contentView.setBackgroundColor(Color.parseColor("#1E1E1E"))
            } else {
                contentView.setBackgroundColor(Color.parseColor("#F9F9F9"))
            }
        }

        // Created empty and filled by initPrefs, which leaves the list untouched if this adapter
        // were null, so it must exist before that call.
        preferenceAdapter = PreferenceAdapter(applicationContext, R.id.lvPushPreferences, ArrayList())

        val lvPrefs = findViewById<ListView>(R.id.lvPushPreferences)
        lvPrefs.adapter = preferenceAdapter
        lvPrefs.onItemClickListener = this

        // Initialize Preferences with data from user settings
        initPrefs()

        // Start SlitteDataService to update local user settings and locations
        val settingsServiceIntent = Intent(SlitteApp.getAppContext(), SlitteDataService::class.java)
        // Starting the service can throw, for example when the app may not start background
        // services; the failure is only printed and the screen keeps the locally cached settings.
        settingsServiceIntent.putExtra("GET_MYCHAYNS_PUSH", 1)
        try {
            SlitteApp.getAppContext()!!.startService(settingsServiceIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        val tvSitesTitle = findViewById<TextView>(R.id.tvSitesTitle)
        val tvPushTitle = findViewById<TextView>(R.id.tvPushTitle)
        var titleColor: Int

        // Same dark-mode test as for the background, repeated here to pick the title color.
        val mode = SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode

        var dark = mode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this)

        if (SlitteApp.isChaynsApp()) {
            titleColor = if (dark) Color.WHITE else SlitteApp.getDefaultColorSchemeColor()
        } else {
            val cm: ColorManager = ColorManager.getINSTANCE()
            titleColor = cm.menuActiveIcon
        }


        lvPrefs.divider = ColorDrawable(Color.WHITE)

        tvSitesTitle.setTextColor(titleColor)
        tvPushTitle.setTextColor(titleColor)




        // Without this call the site section keeps its default layout visibility and rvSitePush
        // stays null.
        if (SlitteApp.isChaynsApp()) {
            setUpSitesRecyclerView()
        }


    }

    /**
     * Looks up the action bar container id in the app package on Lollipop and later, and in the
     * framework resources before that; the result can be null and the caller checks it.
     */
    private fun getActionBarView(): View? {
        val window = window
        val windowDecorView = window.decorView
        val resId = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            resources.getIdentifier("action_bar_container", "id", packageName) else
            Resources.getSystem().getIdentifier("action_bar_container", "id", "android")
        return windowDecorView.findViewById(resId)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getInstance().register(this@NewPushPreferenceActivity)

        // A web dialog left over from elsewhere is reset on resume and again on pause, so a stale
        // dialog state is not reused.
        if (WebDialog.getInstance().webViewDialog != null) {
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }

        // Posted so it runs after the current layout pass; if the action bar container was laid
        // out below the top, its top and topMargin are forced back to 0. The cast requires the
        // container's parent to be an ActionBarOverlayLayout.
        Handler().post(object : Runnable {
            override fun run() {
                val view = getActionBarView()
                if (view != null) {
                    val params = view.layoutParams as ActionBarOverlayLayout.LayoutParams
                    if (view.top > 0) {
                        view.top = 0
                        params.topMargin = 0
                    }
                }
            }
        })

    }

    override fun onPause() {
        super.onPause()
        if (WebDialog.getInstance().webViewDialog != null) {
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()

        }
    }

    override fun onBackPressed() {
        // While a web dialog is showing, back is handed to it through OnBackPressedEvent and the
        // activity stays open.
        if (WebDialog.getInstance().isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
        }
    }

    override fun onStop() {
        super.onStop()

        if (preferenceAdapter != null) {
            // Saves each child row; the master row is skipped because its PushSetting is a fresh
            // object built in initPrefs and belongs to no push type.
            for (i in 1 until preferenceAdapter!!.count) {
                SettingsManager
                        .getINSTANCE()
                        .savePushSetting(preferenceAdapter!!.getItem(i)?.settings)
            }
        }

        try {
            // Sends only after every row has been saved locally in the loop above.
            SettingsManager.getINSTANCE().sendPushSettings()

            // Save deleted Push Settings
            if (rvSitePush != null && rvSitePush!!.adapter != null) {
                var myChaynsPushDatas: MyChaynsPushDatas? = null

                // If the adapter is not a SitesPushPreferenceAdapter, myChaynsPushDatas stays null
                // and null is passed on to saveMyChaynsPush.
                val sitesPushPreferenceAdapter = rvSitePush!!.adapter as? SitesPushPreferenceAdapter
                if (sitesPushPreferenceAdapter != null) {
                    myChaynsPushDatas = sitesPushPreferenceAdapter.pushData
                }

                MyChaynsPushManager.getINSTANCE().saveMyChaynsPush(myChaynsPushDatas)
            }
            // Runs even when there is no site list, so pending site changes are sent outside the
            // chayns app too.
            MyChaynsPushManager.getINSTANCE().sendMyChaynsPush()

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Outside the try, so the activity is unregistered even when saving or sending throws.
        EventBus.getInstance().unregister(this@NewPushPreferenceActivity)

    }

    override fun onDestroy() {
        super.onDestroy()
        // A newer instance may already have replaced the reference, and it must not be cleared by
        // the older one.
        if (instance === this) {
            instance = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow behaves like the back key, including the web dialog check; the
            // super result is still returned.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Listener for Item click... shows the Push Setting Dialog.
     * @param parent For interface purpose needed
     * @param view   For interface purpose needed
     * @param pos    Position in ListView to get PreferenceItem
     * @param id     For interface purpose needed
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, pos: Int, id: Long) {
        if (preferenceAdapter == null) {
            return
        }

        val item = preferenceAdapter!!.getItem(pos) ?: return

        // Key 0 marks the master row built in initPrefs.
        if (item.key == 0) {
            // Flips the master state and then enables or disables every child row to match, saving
            // each child immediately.
            item.setActivePush(!item.activePush)

            if (preferenceAdapter != null) {
                for (i in 1 until preferenceAdapter!!.count) {
                    val itemToModify = preferenceAdapter!!.getItem(i) ?: continue
                    itemToModify.setEnabled(item.activePush)

                    // Save Settings
                    SettingsManager.getINSTANCE().savePushSetting(itemToModify.settings)
                }
                preferenceAdapter!!.notifyDataSetChanged()
            }

        } else {


            // Disabled child rows, as set by the master row, ignore clicks.
            if (item.isEnabled) {
                // Speech is offered only for rows whose activeSpeech is non-null; rows without it
                // get three list entries instead of four.
                val hasSpeech: Boolean = item.activeSpeech != null

                // Builds the dialog config: Save carries buttonType 1 and Cancel -1, the list is
                // multiselect, and each entry's value is a NotificationModes constant with
                // isSelected taken from the row's current flag.
                val json = ("{\"buttons\":[" +
                        "{\"text\": \"" + getString(R.string.save) + "\", \"buttonType\": " + 1 + "},"
                        + "{\"text\": \"" + getString(R.string.cancel) + "\", \"buttonType\": " + -1 + "}"

                        + "]," +
                        "\"callType\":174," +
                        "\"message\":\"\"," +
                        "\"multiselect\":true," +
                        "\"preventCloseOnClick\":false," +
                        "\"quickfind\":false," +
                        "\"list\": [" +
                        "{\"name\":\"" + getString(R.string.title_push_display) + "\"," +
                        "\"isSelected\": " + item.activePush + ", " +
                        "\"value\": " + NotificationModes.DISPLAY + "},"

                        + "{\"name\":\"" + getString(R.string.title_push_sound) + "\"," +
                        "\"isSelected\": " + item.activeSound + ", " +
                        "\"value\": " + NotificationModes.SOUND + "},"

                        + "{\"name\":\"" + getString(R.string.title_push_vibration) + "\"," +
                        "\"isSelected\": " + item.activeVibrate + ", " +
                        "\"value\": " + NotificationModes.VIBRATION + "}"

                        + (if (hasSpeech) ",{\"name\":\"" + getString(R.string.title_push_language) + "\"," +
                        "\"isSelected\": " + item.activeSpeech + ", " +
                        "\"value\": " + NotificationModes.SPEECH + "}" else "")
                        + "]}")

                // Runs when the web dialog closes; it applies the selection to this row and then
                // recomputes the master row.
                val callback = object : Callback<JsonObject?> {
                    override fun callback(result: JsonObject?) {
                        if (result == null) {
                            return
                        }

                        // Only a result whose buttonType is not -1 and that has a selection is
                        // applied; Cancel or an incomplete result leaves the row unchanged.
                        if (result.has("buttonType") && result["buttonType"].asInt != -1 && result.has("selection")) {
                            val selectionArray = result.getAsJsonArray("selection")

                            var display = false
                            var sound = false
                            var vibration = false
                            var speech = false

                            // Any mode missing from the selection ends up false. Example: a
                            // selection with values 0 and 2 gives display true, sound false,
                            // vibration true and speech false.
                            for (value in selectionArray) {
                                val entry = value.asJsonObject
                                if (entry.has("value")) {
                                    when (entry["value"].asInt) {
                                        NotificationModes.DISPLAY -> display = true
                                        NotificationModes.SOUND -> sound = true
                                        NotificationModes.VIBRATION -> vibration = true
                                        NotificationModes.SPEECH -> speech = true
                                    }
                                }
                            }


                            item.activePush = display
                            item.activeSound = sound
                            item.activeVibrate = vibration

                            // activeSpeech is left null for rows that never offered speech, so
                            // they keep no speech setting.
                            if (hasSpeech) {
                                item.activeSpeech = speech
                            }

                            // Check if all of the other preferences of this app are disabled

                            var disable = true
                            // A single child with display, sound, vibration or speech switched on
                            // keeps the master row active; only when every child is off is disable
                            // left true.
                            for (i in 1 until preferenceAdapter!!.count) {
                                val itemToCheck = preferenceAdapter!!.getItem(i)
                                if (itemToCheck != null) {
                                    if (itemToCheck.activePush || itemToCheck.activeSound || itemToCheck.activeVibrate) {
                                        disable = false
                                        break
                                    } else if (itemToCheck.activeSpeech != null && itemToCheck.activeSpeech == true) {
                                        disable = false
                                        break
                                    }
                                }
                            }

                            // All children off disables the master row; otherwise the master is
                            // switched on, so choosing a mode on one child re-enables
                            // notifications as a whole.
                            if (preferenceAdapter != null) {
                                val itemToModify = preferenceAdapter!!.getItem(0)
                                if (itemToModify != null) {
                                    if (disable) {
                                        itemToModify.setEnabled(false)
                                    } else {
                                        itemToModify.setActivePush(true)
                                    }
                                    // Save Settings
                                    SettingsManager.getINSTANCE().savePushSetting(itemToModify.settings)
                                }
                            }
                            preferenceAdapter?.notifyDataSetChanged()

                            // Save Settings
                            SettingsManager.getINSTANCE().savePushSetting(item.settings)
                        }
                    }
                }

                // Parsed into plain maps and lists because createWebDialog takes the config as a
                // generic object rather than a JSON string.
                val config = Gson().fromJson(json, Any::class.java)
                WebDialog.getInstance().createWebDialog(this, callback, false, false, false, null, config, null)

            }

        }
    }

    /**
     * Create PushPreferences from Push Settings from local Settings.
     */
    private fun initPrefs() {
        val pushTypes = SettingsManager.getINSTANCE().pushTypes
        // With no push types the adapter stays empty, and the master row is missing too.
        if (pushTypes == null || pushTypes.isEmpty()) {
            return
        }

        val prefs = ArrayList<ThreeStateCheckBoxPreference>()
        // Its isDisplay is set only after all children have been counted below.
        val parentPushSetting = PushSetting()

        val preference = ThreeStateCheckBoxPreference(getString(R.string.STR_SETTINGS_notification), getString(R.string.STR_SETTINGS_notification_summary), 0, parentPushSetting)

        prefs.add(preference)

        // Counts types whose display is off; types without stored settings get no row and are not
        // counted. Example: three types, all stored and all off, give 3 == 3, so the master row
        // and its children are disabled. If one type has no settings, the count is 2 and the
        // master stays on.
        var disabledCount = 0

        for (i in pushTypes.indices) {
            val settings = SettingsManager.getINSTANCE().getPushSetting(pushTypes[i].id)

            if (settings != null) {
                if (!settings.isDisplay) {
                    disabledCount++
                }

                prefs.add(ThreeStateCheckBoxPreference(pushTypes[i].name, pushTypes[i].summary, pushTypes[i].id, settings))
            }
        }

        // If all settings are disabled, disable main preference too
        if (disabledCount == pushTypes.size) {
            parentPushSetting.isDisplay = false
            for (i in 1 until prefs.size) {
                prefs[i].setEnabled(false)
            }
        } else {
            parentPushSetting.isDisplay = true
        }

        // Replaces all rows so that repeated calls do not duplicate entries.
        if (preferenceAdapter != null) {
            preferenceAdapter!!.clear()
            preferenceAdapter!!.addAll(prefs)
            preferenceAdapter!!.notifyDataSetChanged()
        }
    }


    private fun setUpSitesRecyclerView() {

        // Site data is read from MyChaynsPushManager's cache, so the list shows what that cache
        // holds when the activity is created.
        rvSitePush = findViewById(R.id.lvSitesPreferences)
        val myChaynsPushDatas = MyChaynsPushManager.getINSTANCE().myChaynsPushDatas

        if (myChaynsPushDatas != null && rvSitePush != null) {

            val sitesPushPreferenceAdapter = SitesPushPreferenceAdapter(myChaynsPushDatas)
            // Removals and toggles from the site adapter come back through
            // onRemoveSitePushSettings and onUpdateSitePushSettings.
            sitesPushPreferenceAdapter.registerForPushChanges(this)

            rvSitePush?.layoutManager = LinearLayoutManager(this)
            rvSitePush?.adapter = sitesPushPreferenceAdapter

            rvSitePush?.setHasFixedSize(true)
            // The list sits inside the outer scrolling layout, so it does not scroll on its own.
            rvSitePush?.isNestedScrollingEnabled = false
            // Both helpers rely on the layout manager and adapter set just above.
            setUpItemTouchHelper()
            setUpAnimationDecoratorHelper()

            val rlPushSites = findViewById<RelativeLayout?>(R.id.rlPushSites)
            // The site section is made visible only when site data exists.
            rlPushSites?.visibility = View.VISIBLE



        }
    }

    private fun setUpItemTouchHelper() {

        // No drag directions and left swipe only, so rows can be swiped away to delete them but
        // never reordered.
        val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            var background: Drawable? = null
            // Created lazily on the first draw by init and reused for every frame afterwards.
            var xMark: Drawable? = null
            var xMarkMargin: Int = 0
            var initiated: Boolean = false

            private fun init() {
                background = ColorDrawable(Color.RED)
                xMark = ContextCompat.getDrawable(this@NewPushPreferenceActivity, R.drawable.chayns_site_push_delete_icon)
                xMark?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                // The dimension is truncated to whole pixels.
                xMarkMargin = resources.getDimension(R.dimen.chayns_push_swipe_gesture_icon_margin).toInt()
                initiated = true
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Dragging is turned off, so no move is ever accepted.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {

                // Uses the adapter position of the swiped holder to remove the matching site
                // entry.
                val position = viewHolder.adapterPosition
                val sitesPushPreferenceAdapter = rvSitePush?.adapter as SitesPushPreferenceAdapter?
                sitesPushPreferenceAdapter?.remove(position)
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val itemView = viewHolder.itemView

                // not sure why, but this method get's called for viewholder that are already swiped away
                if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
                    // not interested in those
                    return
                }

                if (!initiated) {
                    init()
                }

                // draw red background
                background?.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                background?.draw(c)

                // draw x mark
                xMark?.let { mark ->
                    val itemHeight = itemView.bottom - itemView.top
                    val intrinsicWidth = mark.intrinsicWidth
                    val xMarkLeft = itemView.right - xMarkMargin - intrinsicWidth
                    val xMarkRight = itemView.right - xMarkMargin
                    val xMarkTop = itemView.top + (itemHeight - intrinsicWidth) / 2
                    val xMarkBottom = xMarkTop + intrinsicWidth
                    mark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom)

                    mark.draw(c)
                }

                // Called last, so the default translation of the item is applied after the red
                // background and icon have been drawn behind it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }


        }

        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(rvSitePush)


    }

    /**
     * Fills the gap left by a removed row with red while the remaining rows animate to close it,
     * so the swipe background does not vanish abruptly.
     */
    private fun setUpAnimationDecoratorHelper() {
        if (rvSitePush != null) {

            rvSitePush?.addItemDecoration(object : RecyclerView.ItemDecoration() {

                // we want to cache this and not allocate anything repeatedly in the onDraw method
                var background: Drawable? = null
                var initiated: Boolean = false

                private fun init() {
                    background = ColorDrawable(Color.RED)
                    initiated = true
                }

                // onDraw paints beneath the child views, so only the uncovered gap shows red.
                override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    if (!initiated) {
                        init()
                    }

                    // only if animation is in progress
                    if (parent.itemAnimator?.isRunning == true) {

                        // some items might be animating down and some items might be animating up to close the gap left by the removed item
                        // this is not exclusive, both movement can be happening at the same time

                        // find first child with translationY > 0
                        // and last one with translationY < 0
                        // we're after a rect that is not covered in recycler-view views at this point in time
                        var lastViewComingDown: View? = null
                        var firstViewComingUp: View? = null

                        // this is fixed
                        val left = 0
                        val right = parent.width

                        // this we need to find out
                        var top = 0
                        var bottom = 0

                        // find relevant translating views
                        val layoutManager = parent.layoutManager!!
                        for (i in 0 until layoutManager.childCount) {
                            val child = layoutManager.getChildAt(i)
                            // Keeps the last child moving with negative translationY and the first
                            // child moving with positive translationY; those two bound the gap.
                            if (child!!.translationY < 0) {
                                // view is coming down
                                lastViewComingDown = child
                            } else if (child.translationY > 0) {
                                // view is coming up

                                if (firstViewComingUp == null) {
                                    firstViewComingUp = child
                                }
                            }
                        }

                        // Example: lastViewComingDown with bottom 500 and translationY -100 gives
                        // top 400; firstViewComingUp with top 500 and translationY 120 gives
                        // bottom 620. With neither found, top and bottom stay 0 and the drawn rect
                        // is empty.
                        if (lastViewComingDown != null && firstViewComingUp != null) {
                            // views are coming down AND going up to fill the void
                            top = lastViewComingDown.bottom + lastViewComingDown.translationY.toInt()
                            bottom = firstViewComingUp.top + firstViewComingUp.translationY.toInt()
                        } else if (lastViewComingDown != null) {
                            // views are going down to fill the void
                            top = lastViewComingDown.bottom + lastViewComingDown.translationY.toInt()
                            bottom = lastViewComingDown.bottom
                        } else if (firstViewComingUp != null) {
                            // views are coming up to fill the void
                            top = firstViewComingUp.top
                            bottom = top + firstViewComingUp.translationY.toInt()
                        }

                        background?.setBounds(left, top, right, bottom)
                        background?.draw(c)

                    }

                    super.onDraw(c, parent, state)
                }

            })


        }
    }

    /**
     * These values are written into the dialog list and read back from its selection, so each must
     * stay distinct.
     */
    object NotificationModes {
        const val DISPLAY = 0
        const val SOUND = 1
        const val VIBRATION = 2
        const val SPEECH = 3
    }

    /**
     * Forwards a removed site's location id so MyChaynsPushManager drops that entry.
     */
    override fun onRemoveSitePushSettings(locationId: Int) {
        MyChaynsPushManager.getINSTANCE().removeMyChaynsPushData(locationId)
    }

    /**
     * Forwards a site's enabled state by location id to MyChaynsPushManager.
     */
    override fun onUpdateSitePushSettings(locationId: Int, enabled: Boolean) {
        MyChaynsPushManager.getINSTANCE().updateMyChaynsPushData(locationId, enabled)
    }


    companion object {

        // Singleton
        @JvmStatic
        var instance: NewPushPreferenceActivity? = null
            get() = field
            /**
             * The setter is private, so only this class assigns the shared instance, in onCreate
             * and onDestroy.
             */
            private set(instance) {
                field = instance
            }
    }
}
