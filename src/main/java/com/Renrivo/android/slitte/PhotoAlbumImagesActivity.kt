/*
 * Shows the images of one photo album in a grid, with the album name as the title and an optional
 * description header. onCreate builds the views first, then calls handleIntent, which reads the
 * album, loads its images from the database and builds the adapter. Only after that does onCreate
 * attach the adapter to the grid. Back presses, including the toolbar home button, are forwarded
 * as an event instead of closing the screen while the web dialog is shown.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.database.manager.DBAlbumsManager
import com.Renrivo.android.slitte.adapters.AlbumImageAdapter
import com.Renrivo.android.slitte.data.model.Album
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.tobit.utilities.logger.Log

class PhotoAlbumImagesActivity : BaseActivity() {

    /**
     * The adapter for the album images to be displayed.
     */
    private var m_aiaImagesAdapter: AlbumImageAdapter? = null
    /**
     * Set only by handleIntent; stays null when the Intent has no album extra.
     */
    private var m_album: Album? = null

    private var m_gvPhotoGallery: GridView? = null
    private var m_vInfoHeader: View? = null
    private var m_tvInfoHeader: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_photoalbumimages)

        // set background-color of root view
        val contentView = findViewById<View>(android.R.id.content)
        contentView.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)

        // Set the photo album gallery
        m_gvPhotoGallery = findViewById<View>(R.id.gvPhotoAlbumGallery) as GridView

        // Initialize text label
        m_vInfoHeader = findViewById(R.id.vAlbumInfoHeader)
        // The header layout must contain a TextView with id tvText, because the next line
        // dereferences the result with !!.
        m_tvInfoHeader = m_vInfoHeader?.findViewById<View>(R.id.tvText) as? TextView

        //set the text color
        m_tvInfoHeader!!.setTextColor(ColorManager.getINSTANCE().bodyText)

        val intent = intent
        if (intent != null) {
            // handleIntent must run before the adapter check below, since it is the only place the
            // adapter is created.
            handleIntent(intent)
        }

        // Null when the album extra was absent, in which case the grid gets no adapter and stays
        // empty.
        if (m_aiaImagesAdapter != null) {
            m_gvPhotoGallery?.adapter = m_aiaImagesAdapter
            // The same adapter instance also receives the grid's item clicks.
            m_gvPhotoGallery?.onItemClickListener = m_aiaImagesAdapter
        }
    }


    override fun onResume() {
        Log.v(TAG, "onResume")
        super.onResume()
    }

    override fun onStart() {
        Log.v(TAG, "onStart")
        super.onStart()
    }

    override fun onStop() {
        Log.v(TAG, "onStop")
        super.onStop()
    }

    override fun onDestroy() {
        Log.v(TAG, "onDestroy")
        // Drops the reference to the adapter, which holds this activity as its context.
        m_aiaImagesAdapter = null
        super.onDestroy()
    }

    override fun onPause() {
        Log.v(TAG, "onPause")
        super.onPause()
    }

    /**
     * Handle the Intent for this activity.
     *
     * @param p_intent the Intent carrying the album data
     */
    private fun handleIntent(p_intent: Intent) {
        Log.v(TAG, "handleIntent")
        if (p_intent.hasExtra(INTENT_EXTRA_ALBUM_DATA)) {
            m_album = p_intent.getParcelableExtra(INTENT_EXTRA_ALBUM_DATA)
            // set the title
            supportActionBar?.title = m_album?.name
            // TextUtils.isEmpty treats a null and an empty description alike, so both hide the
            // header and its container.
            if (!TextUtils.isEmpty(m_album?.description)) {
                val svAlbumsInfo = findViewById<View>(R.id.svAlbumsInfo)
                svAlbumsInfo.visibility = View.VISIBLE
                m_vInfoHeader?.visibility = View.VISIBLE
                m_tvInfoHeader?.text = m_album?.description
            } else {
                val svAlbumsInfo = findViewById<View>(R.id.svAlbumsInfo)
                svAlbumsInfo.visibility = View.GONE
                m_vInfoHeader?.visibility = View.GONE
            }
            // Replaces whatever image list came with the parcel by a fresh database lookup using
            // the album id.
            m_album?.images = DBAlbumsManager.getInstance().getAlbumImages(m_album!!.id)
            m_aiaImagesAdapter = AlbumImageAdapter(this, m_album)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionItemSelected")
        // handle item selection
        if (item.itemId == android.R.id.home) {
            // The home button is routed through onBackPressed so that the web dialog check applies
            // to it too.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        Log.v(TAG, "onBackPressed")
        val instance = WebDialog.getInstance()
        // While the web dialog is shown, the back press is posted as an OnBackPressedEvent and the
        // activity stays open.
        if (instance.isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
            return
        }
        // close the activity
        finish()
    }

    companion object {

        val TAG: String = PhotoAlbumImagesActivity::class.java.name

        /**
         * Use this key to bind the album data to the Intent.
         */
        const val INTENT_EXTRA_ALBUM_DATA = "INTENT_EXTRA_ALBUM_DATA"
    }
}
