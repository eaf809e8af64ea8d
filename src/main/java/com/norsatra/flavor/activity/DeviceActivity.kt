/*
 * Shows the flavor's device list by giving PortraitDeviceActivity a custom adapter and by
 * rerouting launches of frontier screens to their flavor counterparts. The adapter draws one tile
 * per NorsaTraDevice plus a trailing add tile. A tap on the add tile is forwarded to the screen's
 * own add button, and a device-info value made of leading zeros asks the screen to refresh. Each
 * device tile is filled from two Ayla properties: device info supplies temperature, unit and
 * online dimming, and the system name supplies the label and a drag gesture carrying the DSN and
 * name.
 */
package com.norsatra.flavor.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.aylanetworks.aylasdk.AylaDevice
import com.crashlytics.android.Crashlytics
import com.norsatra.frontier.CommandManager
import com.norsatra.frontier.Constants
import com.norsatra.frontier.activity.heatCool.HeatCoolMainActivity
import com.norsatra.frontier.activity.portrait.MyDragShadowBuilder
import com.norsatra.frontier.activity.portrait.PortraitDeviceActivity
import com.norsatra.frontier.moudle.NorsaTraDevice
import tw.rendalia.orbis.R

class DeviceActivity:PortraitDeviceActivity() {

    /**
     * Connects the adapter's two callbacks back to this activity before the base class receives
     * it: add-tile clicks simulate a tap on imageviewDeviceListAdd (nothing happens if that view
     * is null), and refresh requests call refreshDataAfter5sec.
     */
    override fun getAdapter(): PortraitDeviceActivity.DeviceRecycleViewAdapter<NorsaTraDevice> {
        val adapter =  DeviceRecycleViewAdapter()
        adapter.setAddItemClickListener {itemView, itemType ->
            imageviewDeviceListAdd?.performClick()
        }
        adapter.setShouldRefreshListener {
            refreshDataAfter5sec()
        }
        return adapter
    }
    // redirect frontier activities to their flavor versions
    override fun startActivity(intent: Intent?, options: Bundle?) {
        // The rewrite must run before super so that the launch resolves to the flavor class.
        changeTargetActivity(intent)
        super.startActivity(intent, options)
    }

    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        changeTargetActivity(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * Compares the intent's explicit component class name with frontier classes and swaps in the
     * flavor class for the same screen; HeatCoolMainActivity and the frontier MainActivity both
     * land on the flavor MainActivity. Null intents, intents without a component and any other
     * target are left unchanged.
     */
    private fun changeTargetActivity(intent: Intent?){
        val targetClassName = intent?.component?.className
        if (targetClassName == com.norsatra.frontier.activity.SearchActivity::class.java.name){
            intent?.setClass(this, SearchActivity::class.java)
        }else if (targetClassName == com.norsatra.frontier.activity.LoginActivity::class.java.name){
            intent?.setClass(this, LoginActivity::class.java)
        }else if (targetClassName == HeatCoolMainActivity::class.java.name
                || targetClassName == com.norsatra.frontier.activity.MainActivity::class.java.name){
            intent?.setClass(this, MainActivity::class.java)
        }
    }


    /**
     * Uses items, itemClickListener, addItemClickListener and shouldRefreshListener from the base
     * adapter, and both view types inflate the same choose_device_list_item layout.
     */
    class DeviceRecycleViewAdapter(): PortraitDeviceActivity.DeviceRecycleViewAdapter<NorsaTraDevice>() {

        // 1: device item, 2: trailing "add device" item
        override fun getItemViewType(position: Int): Int {
            // Any position at or past items.size is the add tile; with 3 devices, position 3
            // returns 2.
            return if(position>=items.size) 2 else 1
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(viewGroup.context)
            val root = inflater.inflate(R.layout.choose_device_list_item, viewGroup, false)
            val startTmpTv = root.findViewById<TextView>(R.id.start_temp_text_view)
            val endTmpTv = root.findViewById<TextView>(R.id.end_temp_text_view)
            val nameTv = root.findViewById<TextView>(R.id.nameTv)
            val bg = root.findViewById<ImageView>(R.id.device_image_view)
            return ViewHolder(root,startTmpTv,endTmpTv,nameTv,bg)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            viewHolder as ViewHolder
            val viewType = getItemViewType(position)
            if (viewType == 1) {
                viewHolder.bg.setImageResource(R.drawable.device_home)
                val device=items[position]
                // Each call handles one property. A missing device-info property dims the tile,
                // and a missing name property leaves the label and touch listener as this holder
                // last had them.
                updateDeviceUI(device, Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO,viewHolder)
                updateDeviceUI(device,Constants.DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME,viewHolder)

                viewHolder.itemView.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View) {
                        // position is captured at bind time and passed along with viewType 1.
                        itemClickListener?.onItemClick(v, position, viewType)
                    }
                })
            }else{
                viewHolder.bg.setImageResource(R.drawable.device_plus)
                viewHolder.nameTv?.visibility = View.INVISIBLE
                viewHolder.itemView.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View) {
                        if (addItemClickListener!=null){
                            addItemClickListener?.onAddItemClick(v, viewType = viewType)
                        }
                    }
                })
            }
        }

        /**
         * Updates one part of a tile from the device's Ayla property named propname; any name
         * other than the two handled constants changes nothing.
         */
        fun updateDeviceUI(device: NorsaTraDevice, propname:String, holder: ViewHolder) {
            val network_property = device.aylaDevice.getProperty(propname)
            if (propname == Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO){
                // Without a device-info property there is no reading to show, so the tile is
                // dimmed to 0.6 and the method returns.
                network_property ?: run {holder.itemView.alpha = 0.6f;return}
                network_property!!.value?.let {
                    val propertyValue = it.toString()
                    Log.d("DeviceRecycleVAdapter", "propertyValue: $propertyValue")
                    // A value starting with this run of zeros asks for a refresh, but it is still
                    // parsed and shown below.
                    if(propertyValue.startsWith("00000000000000")){
                        shouldRefreshListener?.shouldRefresh()
                    }
                    // Splits the temperature text at the decimal point; a reading printed as 23.5
                    // gives ["23", "5"], which is shown as "23" and ".5" plus the unit sign.
                    // dropLastWhile trims trailing empty pieces.
                    val tmp = CommandManager.getTemperature(propertyValue).toString().split(".").dropLastWhile { it.isEmpty() }
                    val isCelsius = CommandManager.getTemperatureFormat(propertyValue)
                    if(isCelsius){
                        holder.startTmpTv?.let { it.text = tmp[0] }
                        holder.endTmpTv?.let { it.text = ".${tmp[1]}" + "℃" }
                    }else{
                        holder.startTmpTv?.let { it.text = tmp[0] }
                        holder.endTmpTv?.let { it.text = ".${tmp[1]}" + "℉" }
                    }

                    // The tile is fully opaque only when it has a readable value and an Online
                    // connection; otherwise it stays at 0.6.
                    if (device.aylaDevice.connectionStatus == AylaDevice.ConnectionStatus.Online)
                        holder.itemView.alpha = 1.0f
                    else
                        holder.itemView.alpha = 0.6f
                }?:run {
                    holder.itemView.alpha = 0.6f
                }
            }else if (propname == Constants.DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME){
                network_property ?: return

                Log.d("DeviceRecycleVAdapter", "sys_device_name: ${network_property.value}")
                // Falls back to the default_device_name string, then to an empty string if the
                // context is also missing.
                val deviceName = network_property.value?.toString() ?: holder.itemView.getContext()?.getString(R.string.default_device_name) ?: ""
                // Keyed by DSN so that each device's name is recorded separately.
                Crashlytics.setString("device_name_${device.dsn}", deviceName)
                // Names longer than 20 characters are cut to 19 plus an ellipsis, so a
                // 25-character name becomes 22 characters.
                val displayName = if(deviceName.length>20) deviceName.substring(0,19)+"..." else deviceName
                holder.nameTv?.text = displayName

                //for drag and drop
                var startTime: Long = 0
                // downX and downY belong to this bind and are shared only with this holder's touch
                // listener.
                var downX = 0f
                var downY = 0f
                holder.itemView.setOnTouchListener(object :View.OnTouchListener{
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        Log.d("DeviceRecycleVAdapter", "onTouch")
                        when(event.action){
                            MotionEvent.ACTION_DOWN -> {
                                Log.d("DeviceRecycleVAdapter", "onTouch: ACTION_DOWN")
                                startTime = System.currentTimeMillis()
                                downX = event.x
                                downY = event.y
                            }
                            MotionEvent.ACTION_MOVE ->{
                                val moveX = Math.abs(event.x-downX)
                                val moveY = Math.abs(event.y-downY)
                                Log.d("DeviceRecycleVAdapter", "onTouch: ACTION_MOVE ($moveX, $moveY)")
                                // A drag starts when horizontal plus vertical travel exceeds 20
                                // pixels; 12 across plus 9 down is 21 and starts it, while smaller
                                // movement stays a tap.
                                if(moveX+moveY > 20){
                                    Log.d("DeviceRecycleVAdapter", "onDrag")
                                    val data = Intent()
                                    data.putExtra("DEVICE_ID", device.dsn)
                                    // Carries the label as displayed, so a shortened name keeps
                                    // its ellipsis.
                                    data.putExtra("DEVICE_NAME", holder.nameTv?.text ?: "")
                                    val dragdata = ClipData.newIntent ( "DEVICE" , data)
                                    v.startDrag ( dragdata , MyDragShadowBuilder( v ) , null , 0 )
                                }
                            }
                        }
                        // Returning false leaves the event unconsumed, so the click listener set
                        // in onBindViewHolder still receives taps.
                        return false
                    }

                })
            }

        }

        /**
         * The text views are nullable and reached with safe calls; bg is required.
         */
        inner class ViewHolder(root: View, val startTmpTv:TextView? = null,
                               val endTmpTv:TextView? = null,
                               val nameTv:TextView? = null,
                               val bg:ImageView): RecyclerView.ViewHolder(root)
    }
}
