/*
 * Shows sites with a push-notification toggle in a RecyclerView, backed directly by the
 * MyChaynsPushData entries in pushData. Binding loads each icon, sets the title and styles the
 * checkbox. Tapping a row flips that entry's enabled flag in place, repaints the row through
 * setCheckBoxAndTitleState and reports the change to the registered PushChanges listener. remove()
 * drops an entry from the same list and reports that too. Until registerForPushChanges is called,
 * toggles and removals change only the local list.
 */
package com.Renrivo.android.slitte.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.MyChaynsPushData
import com.Renrivo.android.slitte.data.model.MyChaynsPushDatas
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class SitesPushPreferenceAdapter(val pushData: MyChaynsPushDatas) : RecyclerView.Adapter<SitesPushPreferenceAdapter.ViewHolder>() {

    private var pushChangesCallback: PushChanges? = null

    class ViewHolder(itemView: LinearLayout, val ivSiteIcon: ImageView, val tvTitle: TextView, var cbCheckBox: CheckBox) : RecyclerView.ViewHolder(itemView)

    interface PushChanges {
        fun onUpdateSitePushSettings(locationId: Int, enabled: Boolean)
        fun onRemoveSitePushSettings(locationId: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.item_checkboxpreference_sitessetting, parent, false)
        // The item layout's root must be a LinearLayout, or this cast throws ClassCastException.
        inflatedView as LinearLayout
        val ivSiteIcon: ImageView = inflatedView.findViewById(R.id.site_icon)
        val tvTitle: TextView = inflatedView.findViewById(R.id.tvtitle)
        val cbCheckBox: CheckBox = inflatedView.findViewById(R.id.checkbox_checked)
        return ViewHolder(inflatedView, ivSiteIcon, tvTitle, cbCheckBox)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = pushData.datas[position]
        if (data != null) {
            // Both the disk and memory caches are skipped, so the icon is fetched again on every
            // bind.
            Glide.with(SlitteApp.appContext!!)
                    .load(data.iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(holder.ivSiteIcon)

            holder.tvTitle.text = data.name
            val checkBox = holder.cbCheckBox
            checkBox.layoutParams.height = SlitteApp.appContext!!.resources.getDimension(R.dimen.preference_checkbox_size).toInt()
            checkBox.layoutParams.width  = SlitteApp.appContext!!.resources.getDimension(R.dimen.preference_checkbox_size).toInt()
            // View foregrounds exist from API 23, so older versions get this drawable as the
            // background instead.
            ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.custom_checkbox)?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkBox.foreground = it
                } else {
                    checkBox.background = it
                }
            }
            // This block runs only on API 23+, so it never overwrites the background set just
            // above on older versions.
            ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.custom_checkbox_background)?.let {
                if ((SlitteApp.isChaynsApp() || ColorManager.getINSTANCE().mode != ColorManager.MODE.DARK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkBox.background = it
                }
            }
            // Removing the default button leaves only the custom drawables; requestLayout applies
            // the new size.
            checkBox.buttonDrawable = null
            checkBox.requestLayout()
            
            setCheckBoxAndTitleState(data.enabled, holder.tvTitle, holder.cbCheckBox)
            // The listener captures this entry, so the toggle changes the list item itself and
            // later rebinds show the new state.
            holder.itemView.setOnClickListener {
                data.enabled = !data.enabled
                setCheckBoxAndTitleState(data.enabled, holder.tvTitle, holder.cbCheckBox)
                pushChangesCallback?.onUpdateSitePushSettings(data.locationId, data.enabled)
            }
        }
    }

    override fun getItemCount() = pushData.datas.size

    fun isDarkModeOn(): Boolean {
        val activity = SlitteActivity.getInstance()
        // A null activity compares as not dark, which leaves the decision to the app-wide setting.
        val isActivityDarkMode = activity?.locationColorMode == ColorManager.MODE.DARK
        return isActivityDarkMode || SlitteApp.isDarkModeOn(SlitteApp.appContext)
    }

    fun remove(position: Int) {
        val myChaynsDatas: ArrayList<MyChaynsPushData> = pushData.datas
        val item  = myChaynsDatas[position]
        if(myChaynsDatas.contains(item)) {
            myChaynsDatas.removeAt(position)
            // The callback receives the locationId of the entry that was just removed.
            notifyItemRemoved(position)
            pushChangesCallback?.onRemoveSitePushSettings(item.locationId)
        }
    }

    /**
     * Disabled entries show a grey title and an unchecked box. Enabled entries are checked, with a
     * white title only in the chayns app while dark mode is on, and dark text otherwise.
     */
    fun setCheckBoxAndTitleState(enabled: Boolean, title: TextView, checkbox: CheckBox) {
        if (!enabled) {
            title.setTextColor(ContextCompat.getColor(SlitteApp.appContext!!, R.color.text_color_grey))
            checkbox.isChecked = false
        } else {
            if (SlitteApp.isChaynsApp() && isDarkModeOn()) {
                title.setTextColor(ContextCompat.getColor(SlitteApp.appContext!!, R.color.white))
                checkbox.isChecked = true
            } else {
                title.setTextColor(ContextCompat.getColor(SlitteApp.appContext!!, R.color.text_color_dark))
                checkbox.isChecked = true
            }
        }
    }

    /**
     * Only one listener is held, so a later registration replaces the earlier one.
     */
    fun registerForPushChanges(pushChangesCallback: PushChanges) {
        this.pushChangesCallback = pushChangesCallback
    }

}
