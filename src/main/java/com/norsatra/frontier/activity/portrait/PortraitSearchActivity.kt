/*
 * Shows scan results as a wrapping grid of device cells and opens DeviceAPSettingActivity when a
 * cell is tapped. setupListView creates the adapter that updateList and the click listener both
 * use, so both do nothing while it is still null. updateList copies the inherited scanResults into
 * the adapter.
 */
package com.norsatra.frontier.activity.portrait

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.PersistableBundle
import android.support.v7.widget.RecyclerView
import android.view.View

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.norsatra.frontier.R
import com.norsatra.frontier.activity.DeviceAPSettingActivity
import com.norsatra.frontier.activity.SearchActivity

open class PortraitSearchActivity : SearchActivity() {
    private var adapter: DeviceSearchRecycleViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    override fun updateList() {
        // Clearing and refilling the adapter's own list replaces the shown items with a full copy
        // of scanResults, so the full redraw below is required.
        adapter?.items?.clear()
        adapter?.items?.addAll(scanResults)
        adapter?.notifyDataSetChanged()
    }

    override fun findViewsById() {
        backImageButton = findViewById(R.id.back_image_button)
        countTextView = findViewById(R.id.count_text_view)
    }

    override fun setOnListener() {
        // The click listener is attached only if setupListView has already created the adapter.
        // Otherwise the safe call skips it and taps do nothing.
        super.setOnListener()
        adapter?.setOnItemClickListener(object : PortraitRecyclerViewAdapter.OnItemClickListener {
            override fun onItemClick(v: View, position: Int, type: Int) {
                adapter?.items?.let {
                    // A null entry at the tapped position is skipped, so no setup starts.
                    it[position]?.let {
                        val intent = Intent()
                        intent.setClass(this@PortraitSearchActivity, DeviceAPSettingActivity::class.java)
                        // The device's display name travels to the next screen under the
                        // TARGET_SSID key.
                        intent.putExtra("TARGET_SSID", it.displayName())
                        startSetup(it, intent)
                    }
                }
            }
        })
    }

    override fun setupListView() {
        val listView = findViewById<RecyclerView>(R.id.device_list_view)
        val layoutManager = FlexboxLayoutManager(this)
        // Row direction with SPACE_BETWEEN fills each line left to right and spreads any spare
        // width between the cells.
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.SPACE_BETWEEN
        listView.layoutManager = layoutManager
        listView.setHasFixedSize(true)
        listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View
                                        , parent: RecyclerView, state: RecyclerView.State) {
                // Only the bottom offset is set, which adds the same vertical gap under every cell
                // and none at the sides.
                outRect.bottom = resources.getDimensionPixelOffset(R.dimen.search_device_vertical_space_between_cells)
            }
        })
        adapter = DeviceSearchRecycleViewAdapter(this)
        listView.adapter = adapter
    }
}
