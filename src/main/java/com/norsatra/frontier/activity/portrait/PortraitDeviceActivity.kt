/*
 * Shows the user's devices on a portrait screen as a grid that wraps from row to row. Tapping a
 * device connects to it, or shows an alert if it is offline, depending on a string resource.
 * Dragging a device onto the trash icon asks for confirmation and then unregisters it. Both tap
 * and drop resolve devices through norsaTraDeviceList, and updateList copies that list into the
 * adapter. Each path through actionCancel restores the trash icon and clears isInDelete.
 */
package com.norsatra.frontier.activity.portrait

import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.DragEvent
import android.view.View
import android.widget.Toast
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.norsatra.frontier.R
import com.norsatra.frontier.activity.DeviceActivity
import com.norsatra.frontier.moudle.NorsaTraDevice
import com.norsatra.frontier.util.ErrorListener
import com.norsatra.frontier.util.SuccessListener
import tw.rendalia.norsatra.AlertHelper

/**
 * Subclasses supply the adapter through getAdapter. setupListView must run before updateList,
 * because until then the adapter is null and updateList does nothing.
 */
abstract class PortraitDeviceActivity : DeviceActivity() {
    /**
     * Adds add-item and refresh callbacks to the portrait adapter. The fields are protected so
     * subclasses can fire them from their own views.
     */
    abstract class DeviceRecycleViewAdapter<T> : PortraitRecyclerViewAdapter<PortraitDeviceActivity, T>() {
        interface OnAddItemClickListener {
            fun onAddItemClick(view: View, viewType: Int)
        }

        interface ShouldRefreshListener {
            fun shouldRefresh()
        }

        protected var addItemClickListener: OnAddItemClickListener? = null
        protected var shouldRefreshListener: ShouldRefreshListener? = null

        /**
         * Wraps the lambda in the interface and replaces any listener set before.
         */
        fun setAddItemClickListener(cb: (view: View, viewType: Int) -> Unit) {
            addItemClickListener = object : OnAddItemClickListener {
                override fun onAddItemClick(view: View, viewType: Int) {
                    cb(view, viewType)
                }
            }
        }

        fun setShouldRefreshListener(cb: () -> Unit) {
            this.shouldRefreshListener = object : ShouldRefreshListener {
                override fun shouldRefresh() {
                    cb()
                }
            }
        }
    }

    /**
     * Holds the single adapter instance created in setupListView, so later updates reach the same
     * object the RecyclerView shows.
     */
    private var adapter: DeviceRecycleViewAdapter<NorsaTraDevice>? = null
    abstract fun getAdapter(): DeviceRecycleViewAdapter<NorsaTraDevice>


    override fun setupListView() {
        val listView = findViewById(R.id.device_list_view) as RecyclerView
        // With row direction the flexbox manager wraps cells onto the next line when a row is
        // full. SPACE_BETWEEN spreads the leftover width between the cells of each row.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.SPACE_BETWEEN
        listView.layoutManager = layoutManager
        listView.setHasFixedSize(true)

        listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Only a bottom offset is set, so the gap between rows comes from this dimension
                // while horizontal spacing comes from justifyContent.
                val verticalSpaceInPixels = resources.getDimensionPixelOffset(R.dimen.device_list_cell_vertical_space_between_cells)
                outRect.bottom = verticalSpaceInPixels
            }
        })

        adapter = getAdapter()
        listView.adapter = adapter
        adapter?.setOnItemClickListener(object : PortraitRecyclerViewAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int, viewType: Int) {
                // The position indexes norsaTraDeviceList directly; this relies on updateList copying
                // that list into the adapter in the same order.
                val device = norsaTraDeviceList[position]
                // Any resource value other than exactly "true" blocks offline devices. For
                // example, "false" shows the alert for an offline device, while "true" connects
                // regardless of its state.
                if (getString(R.string.enter_when_offline) != "true") {
                    if (device.isOffline) {
                        AlertHelper.showAlert(this@PortraitDeviceActivity, "Info", "Device is offline")
                    } else {
                        connectDevice(position)
                    }
                } else {
                    connectDevice(position)
                }
            }
        })

    }

    override fun setOnListener() {
        super.setOnListener()
        // Dropping a device on the trash icon asks to unregister it
        trashImageView?.setOnDragListener(object : View.OnDragListener {
            override fun onDrag(v: View, event: DragEvent): Boolean {
                // The trash grows to 1.2 scale while a drag hovers over it and returns to 1.0 on
                // exit or drop. Returning true for every event, including ACTION_DRAG_STARTED,
                // keeps this view receiving the drag.
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> {
                    }
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        trashImageView!!.scaleX = 1.2f
                        trashImageView!!.scaleY = 1.2f
                    }
                    DragEvent.ACTION_DRAG_LOCATION -> {
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        trashImageView!!.scaleX = 1.0f
                        trashImageView!!.scaleY = 1.0f
                    }
                    DragEvent.ACTION_DROP -> {
                        trashImageView!!.scaleX = 1.0f
                        trashImageView!!.scaleY = 1.0f
                        // The dragged item must carry an Intent in its first clip item, with
                        // DEVICE_ID holding the device's dsn and DEVICE_NAME its display name.
                        val item: ClipData.Item = event.clipData.getItemAt(0)
                        val intent: Intent = item.intent
                        val deviceDsn = intent.getStringExtra(DEVICE_ID)
                        val deviceName = intent.getStringExtra(DEVICE_NAME)
                        // The match uses the dsn of the wrapped device, and indexOfFirst gives -1
                        // when none matches, so such a drop is ignored.
                        val idx: Int = norsaTraDeviceList.indexOfFirst {
                            it.aylaDevice.dsn == deviceDsn
                        }
                        if (idx >= 0) {
                            actionCancel(norsaTraDeviceList[idx], idx, deviceName)
                        }
                    }
                }
                return true
            }
        })
    }

    /**
     * Confirms and performs unregistration of a dropped device. The position is the index found at
     * drop time and is used to remove the device only after the server call succeeds.
     */
    private fun actionCancel(device: NorsaTraDevice, position: Int, deviceName: String) {
        val confirmMessageFormat: String = resources.getString(R.string.device_unregister_confirm_message)

        // Without a dsn no dialog is shown, and only the trash icon and delete flag are reset.
        if (device.dsn != null) {
            // The format string's placeholder receives the dragged device's name, not a name read
            // from the device object.
            val confirmMessage = String.format(confirmMessageFormat, deviceName)
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.device_unregister_confirm_title)
            builder.setMessage(confirmMessage)
            builder.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    device.unregister(object : SuccessListener<Void?> {
                        override fun onSuccess(obj: Void?) {
                            // The progress dialog is only dismissed if it exists and is showing,
                            // so this works whether or not one was opened.
                            if (mProgress != null) {
                                if (mProgress!!.isShowing) {
                                    mProgress!!.dismiss()
                                }
                            }
                            Toast.makeText(applicationContext, R.string.unregister_success, Toast.LENGTH_SHORT).show()

                            trashImageView!!.setBackgroundResource(R.drawable.trash_close)
                            // Removes by the index found at drop time, so norsaTraDeviceList must
                            // keep that order until unregister succeeds.
                            norsaTraDeviceList!!.removeAt(position)
                            isInDelete = false
                            // After the list shrinks, the handler is asked to update, which keeps
                            // the adapter in step with norsaTraDeviceList.
                            handler.sendEmptyMessage(HANDLER_UPDATE)
                        }
                    }, object : ErrorListener {
                        // On failure the list is left unchanged, and only the trash icon, flag and
                        // a failure toast are updated.
                        override fun onError(error: Exception) {
                            if (mProgress != null) {
                                if (mProgress!!.isShowing) {
                                    mProgress!!.dismiss()
                                }
                            }
                            trashImageView!!.setBackgroundResource(R.drawable.trash_close)
                            isInDelete = (false)
                            Toast.makeText(applicationContext, R.string.unregister_fail, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            })
            builder.setNegativeButton(R.string.dialog_cancel, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    trashImageView!!.setBackgroundResource(R.drawable.trash_close)
                    isInDelete = false
                    di.dismiss()
                }
            })
            // Cancelling the dialog with back or an outside touch skips both buttons, so this
            // listener resets the trash state for that case.
            builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(di: DialogInterface) {
                    trashImageView!!.setBackgroundResource(R.drawable.trash_close)
                    isInDelete = false
                }
            })
            builder.create().show()
        } else {
            trashImageView!!.setBackgroundResource(R.drawable.trash_close)
            isInDelete = false
        }

    }

    /**
     * The device count is always hidden on this screen.
     */
    override fun showCount(): Unit {
        countTextView.visibility = View.GONE
    }

    /**
     * Clearing and then adding all replaces the adapter's items with the current list in the same
     * order, so click positions line up with norsaTraDeviceList. notifyDataSetChanged then rebinds
     * every row.
     */
    override fun updateList(): Unit {
        adapter?.items?.clear()
        adapter?.items?.addAll(norsaTraDeviceList)
        adapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Keys of the Intent extras that the drop handler reads from the dragged clip.
         */
        const val DEVICE_ID = "DEVICE_ID"
        const val DEVICE_NAME = "DEVICE_NAME"

        const val TAG: String = "DeviceRecycleVAdapter"

        const val VIEW_TYPE_BODY = 1
        const val VIEW_TYPE_FOOTER = 2
    }
}
