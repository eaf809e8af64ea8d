/*
 * Shows each search result as a device_list_item row whose nameTv text is the item's displayName.
 * items and itemClickListener come from the PortraitRecyclerViewAdapter base class, and a tapped
 * row passes its view, its position and 0 to that listener.
 */
package com.norsatra.frontier.activity.portrait

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norsatra.frontier.R
import com.norsatra.frontier.activity.SearchActivity

class DeviceSearchRecycleViewAdapter(activity: PortraitSearchActivity) : PortraitRecyclerViewAdapter<PortraitSearchActivity, SearchActivity.HasDisplayName>()
{

    override fun getItemCount(): Int {
        return this.items.size;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.device_list_item, parent, false);
        val nameTv = view.findViewById(R.id.nameTv) as TextView?;
        return ViewHolder(view, nameTv);
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Each item must be a SearchActivity.HasDisplayName, or the cast throws.
        val item = this.items.get(position) as SearchActivity.HasDisplayName;
        (viewHolder as ViewHolder).apply {
            nameTv?.text = item.displayName();
            // The listener is set again on every bind, so a recycled row reports the position it
            // was last bound to, not the one from its earlier use.
            itemView.setOnClickListener { v ->
                itemClickListener?.onItemClick(v, position, 0);
            }
        }
    }

    /**
     * nameTv is nullable, so a layout without R.id.nameTv leaves the row's text unset instead of
     * failing.
     */
    inner class ViewHolder(root: View, val nameTv: TextView? = null): RecyclerView.ViewHolder(root)


    companion object {
        const val TAG = "DeviceSearchRecycleViewAdapter";
    }
}
