/*
 * Base RecyclerView adapter that owns the item list and stores click and long-click listeners for
 * subclasses to fire from their view holders. Each setter replaces the previous listener, and the
 * lambda overloads wrap the callback in the matching interface.
 */
package com.norsatra.frontier.activity.portrait

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View

abstract class PortraitRecyclerViewAdapter<T: Activity, Item>() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, viewType: Int)
    }

    interface OnItemLongClickListener {
        fun OnItemLongClick(view: View, position: Int, viewType: Int)
    }


    /**
     * Subclasses and callers fill this list directly, as updateList does with clear and addAll.
     */
    val items = ArrayList<Item>()

    protected var itemClickListener: OnItemClickListener? = null
    protected var itemLongClickListener: OnItemLongClickListener? = null

    /**
     * Reports one more row than there are items, leaving a trailing position past the list. For
     * example, 3 items give 4 positions, and position 3 has no item.
     */
    open override fun getItemCount(): Int {
        return items.size + 1
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }

    /**
     * Lambda form that delegates to the interface setter, so both forms share one field.
     */
    fun setOnItemClickListener(cb: (view: View, position: Int, viewType: Int) -> Unit) {
        this.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int, viewType: Int) {
                cb(view, position, viewType)
            }
        })
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        this.itemLongClickListener = listener
    }

    fun setOnItemLongClickListener(cb: (view: View, position: Int, viewType: Int) -> Unit) {
        this.setOnItemLongClickListener(object : OnItemLongClickListener {
            override fun OnItemLongClick(view: View, position: Int, viewType: Int) {
                cb(view, position, viewType)
            }
        })
    }
}
