/*
 * Lets the user build a scene for the current remote as an ordered strip of key taps and delays,
 * then saves it to the hardware, the server and the local database. With the isExtenderMode extra
 * set, each tapped key's IR data is instead sent straight over the connection. onCreate binds
 * DeviceConnectionService and makes sure every stored device has codes, fetching missing ones
 * through ConexumApi and KeyMapper; it then builds the device pager, the scene strip and the
 * location grid, in that order. Key taps pass through onDeviceCodeClicked into sceneButtonArray,
 * which the strip adapter, the swipe helper and the add methods all share, and which normally ends
 * with a deviceType 0 add entry. Saving goes through showSceneSelectDialog and then
 * showRenameSceneDialog, which encodes the strip into pendingData and opens a connection;
 * ActivityHandler sends that data as command 2605 when message 901 arrives, and on a 2605 reply
 * uploads the scene and rewrites the stored favorites.
 */
package com.alrerex.conexumOne.extender

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.AnimationDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.LocalPrefs
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.connectionFailDialogBuilder
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.deviceConnectionFailDialogBuilder
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.initAlertDialog
import com.alrerex.conexumOne.jsetup.KeyMapper
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.Scene
import com.alrerex.conexumOne.model.SceneKey
import com.alrerex.conexumOne.network.AnalyticsLogger
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.view.GridSpacingDecoration
import com.alrerex.conexumOne.view.ItemTouchCallback
import com.alrerex.conexumOne.view.LoadingDialog
import com.alrerex.conexumOne.view.RangeInputFilter
import com.alrerex.conexumOne.view.SwipeCallback
import java.lang.ref.WeakReference
import java.util.Collections

class ExtenderModeActivity : AppCompatActivity() {

    private lateinit var viewManager: androidx.recyclerview.widget.RecyclerView.LayoutManager
    private lateinit var viewAdapter: androidx.recyclerview.widget.RecyclerView.Adapter<*>

    private lateinit var deviceLocationList: ArrayList<String>
    private lateinit var deviceLocationViewAdapter: androidx.recyclerview.widget.RecyclerView.Adapter<*>
    private lateinit var deviceLocationViewManager: androidx.recyclerview.widget.RecyclerView.LayoutManager

    /**
     * Set by selectDevicePage just before it moves the pager, so onPageSelected skips that one
     * selection and does not overwrite the location the user just tapped; both places clear it
     * again.
     */
    private var suppressPageChange = false
    /**
     * Hex string built by showRenameSceneDialog; ActivityHandler sends it as command 2605 once the
     * connection reports 901.
     */
    private var pendingData: String = ""
    private var progressController: LoadingDialog? = null
    private lateinit var appDB: AppDatabase

    /**
     * 1-based location slot that the grid highlights; it stays 0 (no highlight) until
     * setupDeviceList or a page change sets it.
     */
    private var selectedLocation = 0
    private var sceneRecord: Scene = Scene()
    /**
     * Taken from the intent in loadSceneButtons; an empty string means the scene has no id yet,
     * and the user picks one of scenes 1 to 4 when saving.
     */
    private var sceneId: String? = null
    /**
     * Read from the "isExtenderMode" intent extra in onCreate. It decides whether taps are sent
     * live or added to the strip, and whether the connection opens on bind or only on save.
     */
    private var isExtenderMode = false
    /**
     * True only when the intent carried a sceneId extra; the rename dialog then prefills the
     * stored scene name.
     */
    private var hasSceneId = false
    private var optionsMenu: Menu?=null
    /**
     * Set by loadSceneButtons and cleared by the tutorial button; onBackPressed closes the
     * tutorial instead of the screen only while this is false.
     */
    private var sceneLoaded = false

    private lateinit var mFirebaseAnalyticsManager: AnalyticsLogger
    private var vibrator: Vibrator? = null

    private var connectionService:DeviceConnectionService?=null
    private var deviceConnection: DeviceConnection?=null
    private var handler: ExtenderModeActivity.ActivityHandler? = null

    private var loadingDialog: AlertDialog?=null

    /**
     * Cap on strip entries, the add entry included. Once 20 real entries exist, no add entry is
     * appended.
     */
    private val maxSceneCount = 20
    /**
     * A single list instance that is cleared and refilled in setupViewPager. The pager adapter
     * holds this same reference, so pager index i maps to devices[i] for selectDevicePage,
     * onPageSelected and addDelayButton.
     */
    private var devices = ArrayList<Device>()
    /**
     * Backing list of the scene strip, shared by reference with SceneRyAdapter and
     * ItemTouchCallback. Entries use deviceType 0 for the add placeholder, 1 for a device key and
     * 2 for a delay.
     */
    private var sceneButtonArray = ArrayList<SceneKey>()

    /**
     * Stores the bound service once the bind from onCreate completes. Disconnection is ignored, so
     * connectionService keeps its last value.
     */
    private val serviceConnection = object: ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            connectionService = (service as DeviceConnectionService.ConnectionBinder).getService()
            // In extender mode the connection opens as soon as the service is bound. handler is
            // non-null here because onCreate creates it before calling bindService.
            if (isExtenderMode) deviceConnection = connectionService?.getConnection(getCurrentHardwareInfo(this@ExtenderModeActivity), handler!!)
        }
    }

    /**
     * Asks for a scene name and, on Save, encodes the strip for the hardware and starts the
     * connection that sends it. sceneIndex is the scene number as a string, such as "2".
     */
    @SuppressLint("InflateParams")
    private fun showRenameSceneDialog(sceneIndex:String){
        val v = layoutInflater.inflate(R.layout.dialog_rename, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(v)

        var d: AlertDialog? = null
        val etName = v.findViewById<EditText>(R.id.etName)
        if(hasSceneId) {
            //show sceneName.
            val history = AppDatabase.getDatabase(this)?.historyDao?.getHistoryEntry(getCurrentHardwareInfo(this).macAddress ,sceneIndex)
            // For a scene that is being edited, the stored history name for this remote's MAC and
            // scene is used, falling back to "Scene N".
            etName.setText(if (history?.sceneName!=null) history.sceneName else "Scene $sceneIndex")
        }else {
            etName.setText("Scene $sceneIndex")
        }
        dialogBuilder.setMessage("What would you like to name this scene?").setCancelable(false)
                .setPositiveButton(getString(R.string.Save)) { _, _ ->
                    if (etName.text.toString() == "") {
                        Toast.makeText(this,"Scene name cannot be empty",Toast.LENGTH_SHORT).show()
                    }else{
                        // The encoding starts with "0" plus the scene number, so scene 3 gives
                        // "03". The add placeholder is dropped first so it is neither counted nor
                        // encoded, and it is not put back afterwards.
                        var data = "0$sceneIndex"
                        //Remove last element which is the add button
                        if(sceneButtonArray[sceneButtonArray.lastIndex].deviceType==0){ sceneButtonArray.removeAt(sceneButtonArray.lastIndex); viewAdapter.notifyItemRemoved(sceneButtonArray.size) }

                        // Entry count in padded hex: 3 entries give "03", and 12 give "0C".
                        data += padHexToEven(sceneButtonArray.size.toString(16))
                        for (i in 0 until sceneButtonArray.size) {
                            val sceneButton = sceneButtonArray[i]
                            // A delay is encoded as "0000" plus milliseconds in hex, so 2.5 s
                            // becomes 2500, then "9C4", then "000009C4". A device key is the slot,
                            // then the key, each padded, plus "0064", so slot 2 with key 17 gives
                            // "02110064". Any other type adds nothing.
                            data += when (sceneButton.deviceType) {
                                //Delay
                                2 -> {
                                    "0000${padHexToEven((sceneButton.keyId.toDouble()*1000).toInt().toString(16))}"
                                }
                                //Device key
                                1 -> {
                                    "${padHexToEven(sceneButton.virtualDeviceId.toInt().toString(16))}${padHexToEven(sceneButton.keyId.toInt().toString(16))}0064"
                                }
                                else -> ""
                            }
                        }
                        Log.d("data",data)
                        // Kept for ActivityHandler, which sends it when the connection reports
                        // 901. sceneRecord is filled here so the 2605 reply can upload and store
                        // the same scene.
                        pendingData = data
                        sceneRecord.sceneId = sceneIndex
                        sceneRecord.sceneName = etName.text.toString()
                        sceneRecord.macAddress = getCurrentHardwareInfo(this).macAddress
                        showLoadingDialog(true)
                        // In the non-extender flow, this is where the connection is first
                        // requested; replies arrive at ActivityHandler through handler.
                        deviceConnection = getConnectionService()?.getConnection(getCurrentHardwareInfo(this),handler!!)
                        // d is assigned below, after this listener has been built; by the time
                        // Save can be clicked it refers to the created dialog.
                        d?.dismiss()
                    }
                }.setNegativeButton(getString(R.string.Cancel)){ _, _ ->

                }
        d = dialogBuilder.create()
        // The dialog is shown only while the activity is alive. Styling errors from
        // initAlertDialog are only printed.
        if(!isFinishing&&!isDestroyed) {
            d?.show()
            try {
                initAlertDialog(this, d)
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Without a position, it adds a new delay through addDelayButton; with a position, it edits
     * the delay at that index in place.
     */
    private fun showDelayDialog(position:Int?=null){
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_delay,null)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        val editText = view.findViewById<EditText>(R.id.etName)
        // The filter is given bounds of 1 and 60; the value is in seconds, because the strip shows
        // it with an "s" suffix and encoding multiplies it by 1000.
        editText.filters = arrayOf(RangeInputFilter(1.0,60.0))
        builder.setCancelable(false).setPositiveButton("OK") { _, _ ->
            // An empty field adds or changes nothing.
            val value = editText.text.toString().toDoubleOrNull() ?: return@setPositiveButton
            if(position==null){
                addDelayButton(value)
            }else{
                sceneButtonArray[position].keyId = value.toString()
                viewAdapter.notifyDataSetChanged()
            }
        }.setNegativeButton("Cancel"){ _, _ ->

        }

        builder.create().show()
    }

    //Pads a hex string to an even length and makes sure it uses uppercase
    private fun padHexToEven(s:String):String{
        var str = s
        // Because at most one zero is ever added, "9c4" becomes "09C4" and "a" becomes "0A";
        // even-length input, including "", keeps its length.
        if(str.length%2!=0){
            val strBuilder = StringBuilder(str)
            while(strBuilder.length %2 != 0){
                strBuilder.insert(0,"0")
            }
            str = strBuilder.toString()
        }
        return str.uppercase()
    }

    /**
     * Can be called from any thread: it hides the loading dialog and shows the failure dialog on
     * the UI thread, and its OK button closes the activity.
     */
    private fun showErrorAndFinish(){
        runOnUiThread {
            showLoadingDialog(false)
            deviceConnectionFailDialogBuilder(this).setNegativeButton(R.string.OK) { _, _ ->
                //Finish activity
                finish()
            }.create().show()
        }
    }

    //Handles background tasks
    class ActivityHandler(activity: ExtenderModeActivity) : Handler() {
        /**
         * A weak reference, so pending messages do not keep a destroyed activity alive; any
         * message that arrives after the activity has gone or is finishing is dropped.
         */
        private var mActivity: WeakReference<ExtenderModeActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = mActivity.get()
            if(activity!=null&&!activity.isFinishing&&!activity.isDestroyed){
                val data = msg.data
                when (msg.what) {
                    //Connected: send the scene data (extender mode only sends key taps)
                    901 -> {
                        // In extender mode, 901 just removes the loading dialog; otherwise it
                        // sends the encoded scene from showRenameSceneDialog as command 2605.
                        if (activity.isExtenderMode) activity.showLoadingDialog(false)
                        else activity.deviceConnection?.sendCommand(2605, activity.pendingData)
                    }

                    //Command succeeded
                    2605 -> {
                        // The server call and database writes run off the UI thread.
                        // showLoadingDialog and showConnectionError post to the UI thread
                        // themselves, while the dialog on success is posted explicitly.
                        AsyncTask.execute {

                            // Each entry is stamped with the scene id and its strip index as
                            // order, so list order is what gets uploaded and stored.
                            for(i in 0 until activity.sceneButtonArray.size){
                                val sceneButton = activity.sceneButtonArray[i]
                                sceneButton.sceneId = activity.sceneRecord.sceneId
                                sceneButton.order = "$i"
                            }
                            activity.sceneRecord.controlKeys = activity.sceneButtonArray
                            val api = ConexumApi(activity)
                            // The last argument is the number of location slots for this remote's
                            // model.
                            val resp = api.updateSceneControl(activity.sceneRecord, getCurrentHardwareInfo(activity),DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(activity).modelNumber).size)

                            activity.showLoadingDialog(false)
                            // Stored favorites are replaced only after the server accepts the
                            // scene, so a failed upload leaves the old rows in place.
                            if(resp.isSuccess) {
                                //Delete rows from old scene
                                activity.appDB.favoriteDao.deleteFavorites(getCurrentHardwareInfo(activity).macAddress ,activity.sceneRecord.sceneId)
                                for(i in 0 until activity.sceneButtonArray.size){
                                    activity.appDB.favoriteDao.insertFavorite(activity.sceneButtonArray[i])
                                }

                                activity.mFirebaseAnalyticsManager.logSceneControl(activity.sceneRecord)
                                activity.runOnUiThread {

                                    activity.showSetupCompleteDialog(activity.sceneRecord.sceneId.toInt())
                                }
                            }else{
                                // On failure, the error dialog lets the user cancel and close the
                                // screen.
                                activity.showConnectionError(resp.statusCode,resp.message)
                            }
                        }
                    }

                    //Connection failed
                    902 -> {
                        // Message 902 shows the device failure dialog, whose OK closes the
                        // activity.
                        activity.showLoadingDialog(false)
                        activity.showErrorAndFinish()
                    }
                    //Connecting
                    903->{
                        // Message 903 shows the loading dialog, which replaces any loading dialog
                        // already showing.
                        activity.showLoadingDialog(true)
                    }
                }
            }
        }
    }

    /**
     * One page per device, built from the shared devices list, so page index and device index
     * match.
     */
    inner class ScenePagerAdapter(fragmentManager: FragmentManager, private val devices:ArrayList<Device>)
        : FragmentStatePagerAdapter(fragmentManager) {
        //Needed to prevent notifyDataSetChanged from having no effect
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }
        override fun getCount(): Int {
            return devices.size
        }

        override fun getItem(position: Int): Fragment {
            // The fragment for each page is created from the device at that index.
            return ControlDeviceFragment().newInstance(devices[position])
        }
    }
    /**
     * Shows the scene strip and serves as the swipe/drag callback. Positions are read from
     * holder.adapterPosition when clicked, so moves and removals do not leave handlers pointing at
     * stale rows.
     */
    inner class SceneRyAdapter(private val myDataset:ArrayList<SceneKey>)
        :RecyclerView.Adapter<SceneRyAdapter.SceneButtonHolder>(), SwipeCallback {
        override fun onBindViewHolder(holder: SceneButtonHolder, position: Int) {

            // The view holder's current position is used, not the position argument.
            val item = myDataset[holder.adapterPosition]

            Log.d("position", "" + holder.adapterPosition)
            when (item.deviceType) {
                // The add placeholder shows the add image with the labels "Add" and "Delay";
                // tapping it opens the delay dialog.
                0 -> {
                    holder.button.visibility = View.GONE
                    holder.imageButton.visibility = View.VISIBLE
                    holder.imageButton.setBackgroundResource(R.drawable.button_scene_round)
                    holder.imageButton.setImageResource(R.drawable.add)
                    holder.brandText.visibility = View.VISIBLE
                    holder.categoryText.visibility = View.VISIBLE
                    holder.locationText.visibility = View.GONE
                    holder.brandText.text = "Add"
                    holder.categoryText.text = "Delay"
                }
                1 -> {
                    //Show location as main text
                    holder.imageButton.visibility = View.GONE
                    holder.button.visibility = View.VISIBLE
                    holder.brandText.visibility = View.VISIBLE
                    holder.categoryText.visibility = View.VISIBLE
                    holder.locationText.visibility = View.GONE

                    // For device keys, virtualDeviceId is the key's slot, a 1-based index into this
                    // model's location names.
                    holder.brandText.text = DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(this@ExtenderModeActivity).modelNumber)[myDataset[holder.adapterPosition].virtualDeviceId.toInt() - 1]
                    holder.categoryText.text = ""
                    holder.button.setBackgroundResource(R.drawable.button_scene_round)
                    holder.button.text = DeviceHelper.getBrandLabel(this@ExtenderModeActivity, "1", item.keyId)
                }
                2 -> {
                    //Show delay
                    holder.imageButton.visibility = View.GONE
                    holder.button.visibility = View.VISIBLE
                    holder.button.setBackgroundResource(R.drawable.btn_gray_round)
                    // A delay shows its stored seconds, such as "2.5s".
                    holder.button.text = item.keyId + "s"
                    holder.locationText.visibility = View.GONE
                    holder.brandText.text = "Delay"
                    holder.categoryText.visibility = View.GONE

                    holder.brandText.visibility = View.VISIBLE
                }
            }
            // All three targets route to onSceneButtonClick with the row's position at the time of
            // the click.
            holder.imageButton.setOnClickListener {
                val sceneButton = myDataset[holder.adapterPosition]
                onSceneButtonClick(sceneButton,holder.adapterPosition)
            }
            holder.button.setOnClickListener {
                val sceneButton = myDataset[holder.adapterPosition]
                onSceneButtonClick(sceneButton,holder.adapterPosition)
            }
            holder.itemView.setOnClickListener {
                val sceneButton = myDataset[holder.adapterPosition]
                onSceneButtonClick(sceneButton,holder.adapterPosition)
            }
        }

        /**
         * Device keys (type 1) do nothing on click; the placeholder adds a delay, and a delay
         * opens the dialog to edit its value.
         */
        fun onSceneButtonClick(sceneButton: SceneKey, position: Int){
            when(sceneButton.deviceType){
                0->{
                    showDelayDialog()
                }
                2->{

                    showDelayDialog(position)
                }
            }
        }

        /**
         * Every view type inflates the same layout; onBindViewHolder decides what to show.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneButtonHolder {
            // create a new view
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_scene_key, parent, false)

            val buttonTextView = v.findViewById<Button>(R.id.btnText)
            val imageButton = v.findViewById<ImageButton>(R.id.btnImage)
            val brandText = v.findViewById<TextView>(R.id.tvBrandName)
            val categoryTextView= v.findViewById<TextView>(R.id.tvCategoryName)
            val locationTextView= v.findViewById<TextView>(R.id.tvLocation)
            return SceneButtonHolder(v,buttonTextView,imageButton,brandText,categoryTextView, locationTextView)
        }

        /**
         * The removed entry goes straight out of the shared list. An add placeholder is appended
         * afterwards if the new last entry is not one, so swiping a key out of a full strip of 20
         * leaves 19 keys plus the add entry.
         */
        override fun onSwiped(position: Int) {
            myDataset.removeAt(position)
            Log.d("size", "onItemDissmiss "+position+" / "+myDataset.size)
            notifyItemRemoved(position)

            //Add the add button back if it is not present
            if(myDataset[myDataset.lastIndex].deviceType!=0){
                myDataset.add(SceneKey())

                notifyItemInserted(myDataset.lastIndex)
            }
        }

        override fun onMove(fromPosition: Int, toPosition: Int) {
            //Don't allow moving to the end position. That is reserved for adding new device buttons
            if(toPosition!= myDataset.lastIndex) {
                try {
                    Collections.swap(myDataset, fromPosition, toPosition)
                    notifyItemMoved(fromPosition, toPosition)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onClearView() {
        }

        override fun getItemCount(): Int {
            return myDataset.size
        }

        /**
         * The view type is the entry's deviceType, so recycled holders are reused only for entries
         * of the same kind.
         */
        override fun getItemViewType(position: Int): Int {
            return myDataset[position].deviceType
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class SceneButtonHolder(view: View, var button:Button, var imageButton:ImageButton, var brandText:TextView, var categoryText:TextView, var locationText:TextView) : RecyclerView.ViewHolder(view)

    }
    /**
     * Grid of the model's location names. Index i stands for slot i+1, the same value devices use
     * as virtualDeviceId.
     */
    inner class DeviceLocationAdapter(myDataset:ArrayList<String>): RecyclerView.Adapter<DeviceLocationAdapter.DeviceLocationHolder>(){
        private val myDataset: ArrayList<String> = myDataset

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceLocationHolder {
            Log.d("Robin", "debug type=$viewType")
            // create a new view
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_secne_device_location, parent, false)

            val nameTextView = v.findViewById<TextView>(R.id.tvName)
            val lyBg = v.findViewById<ConstraintLayout>(R.id.lyBg)

            return DeviceLocationHolder(v,nameTextView,lyBg)
        }
        override fun onBindViewHolder(holder: DeviceLocationHolder, position: Int) {
            //Check if location name is empty
            holder.nameText.text = myDataset[holder.adapterPosition]
            // Slots with an empty name keep their space in the grid but are hidden.
            holder.layout.visibility = if(myDataset[holder.adapterPosition].isEmpty())View.INVISIBLE else View.VISIBLE

            //Check if device is not added to scene
            val addedDevice = appDB.deviceDao.getDevice(getCurrentHardwareInfo(this@ExtenderModeActivity).macAddress ,"${holder.adapterPosition+1}")
            // A slot with no stored device is shown gray; a slot with a device is shown as pressed
            // when it is selectedLocation, and as normal otherwise.
            if(addedDevice == null){
                holder.nameText.setTextColor(ContextCompat.getColor(this@ExtenderModeActivity,R.color.white))
                holder.itemView.setBackgroundResource(R.drawable.btn_gray_round)
            }else {
                // selectedLocation holds the 1-based location of the device page being shown. It is
                // set here and by the pager's onPageSelected.
                if(selectedLocation==holder.adapterPosition+1){
                    holder.nameText.setTextColor(ContextCompat.getColor(this@ExtenderModeActivity,R.color.white))
                    holder.itemView.setBackgroundResource(R.drawable.btn_press_round)
                }else{
                    holder.nameText.setTextColor(ContextCompat.getColor(this@ExtenderModeActivity,R.color.colorPrimary))
                    holder.itemView.setBackgroundResource(R.drawable.btn_normal_round)
                }
            }

            holder.itemView.setOnClickListener {
                //If device location is not empty
                if(myDataset[holder.adapterPosition].isNotEmpty()) {
                    //Check if device is not added to scene
                    val addedDevice = appDB.deviceDao.getDevice(getCurrentHardwareInfo(this@ExtenderModeActivity).macAddress ,"${holder.adapterPosition+1}")
                    if(addedDevice!=null){
                        // The position from bind time is used here, while the device lookup above
                        // uses adapterPosition. notifyDataSetChanged moves the highlight, and the
                        // pager then jumps to that device.
                        selectedLocation = position + 1
                        notifyDataSetChanged()
                        selectDevicePage(selectedLocation.toString())
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return myDataset.size
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        inner class DeviceLocationHolder(view: View, val nameText:TextView, val layout:ConstraintLayout) : RecyclerView.ViewHolder(view)
    }

    /**
     * Callable from any thread. Showing always replaces an existing dialog, so at most one is
     * referenced by loadingDialog, and it always shows the Connecting text.
     */
    @SuppressLint("InflateParams")
    fun showLoadingDialog(isLoading: Boolean, message: Int = 0){
        runOnUiThread {
            if(isLoading) {
                val d = loadingDialog
                if (d != null && d.isShowing) loadingDialog?.dismiss()

                val v = layoutInflater.inflate(R.layout.dialog_loading, null)
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setView(v)
                val displayMsg = getString(R.string.Connecting)
                dialogBuilder.setCancelable(false)
                val tvMsg = v.findViewById<TextView>(R.id.tvMessage)
                tvMsg.text = displayMsg
                loadingDialog = dialogBuilder.create()
                loadingDialog?.show()
            }else{
                loadingDialog?.dismiss()
            }
        }
    }

    /**
     * A separate LoadingDialog, used while codes are fetched; a new one replaces any old one and
     * is shown only while the activity is alive.
     */
    fun toggleProgressView(isShowing: Boolean) {
        runOnUiThread {
            if (isShowing) {
                progressController?.dismiss()
                progressController = LoadingDialog(this)
                if (!isDestroyed && !isFinishing) progressController?.show()
            } else {
                progressController?.dismiss()
            }

        }
    }

    fun showSceneSelectDialog(position: Int? = null){
        // A scene opened with an id skips the picker and goes straight to naming. An empty id, as
        // set by loadSceneButtons when the extra is missing, counts as no id.
        if(!sceneId.isNullOrEmpty()){
            showRenameSceneDialog(sceneId!!) //Scene already has id
        }else {
            val v = layoutInflater.inflate(R.layout.dialog_save_scene, null)
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setView(v)
            val listView = v.findViewById<ListView>(R.id.lv_dialog)
            dialogBuilder
                    .setCancelable(true)
                    .setNegativeButton("Cancel") { dialog, _ ->
                        dialog.cancel()
                    }
            dialogBuilder.setTitle("Set Scene")
            val d = dialogBuilder.create()
            val itemList: MutableList<Map<String, String>> = ArrayList()
            // Scene numbers already stored for this remote are excluded, so with history for 1 and
            // 3 the list shows "Scene 2" and "Scene 4".
            val scenes = appDB.historyDao.getHistory(getCurrentHardwareInfo(this).macAddress).map { it.sceneId.toInt() }
            val list = ArrayList<String>()
            for (i in 1..4) {
                if(!scenes.contains(i))list.add("Scene $i")
            }
            if (position != null) {
                for (s in list) {
                    val mMap = HashMap<String, String>()
                    mMap["text"] = s
                    itemList.add(mMap)
                }
            } else {
                for (s in list) {
                    val mMap = HashMap<String, String>()
                    mMap["text"] = s
                    itemList.add(mMap)
                }
            }
            val simpleAdapter = SimpleAdapter(this, itemList, R.layout.item_set_scene_location,
                    arrayOf<String>("text"), intArrayOf(R.id.tv_ccd))
            listView.adapter = simpleAdapter
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val id = list[position].replace("Scene ","")
                d.dismiss()
                showRenameSceneDialog(id)
            }
            d.show()
        }
    }

    /**
     * Shown after a successful save. The image depends on the model and the scene number,
     * animation is started if the drawable supports it, and Finish closes the activity.
     */
    fun showSetupCompleteDialog(scene:Int){
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_scene_trigger,null)
        val builder = AlertDialog.Builder(this)
                .setView(v)
        val imageView = v.findViewById<ImageView>(R.id.imageView)
        val tvPrice = v.findViewById<TextView>(R.id.tvPrice)
        imageView.setImageDrawable(ContextCompat.getDrawable(this,DeviceHelper.getSetupImage(getCurrentHardwareInfo(this).modelNumber,scene)))
        val drawable = imageView.drawable as AnimationDrawable?
        drawable?.start()

        builder.setTitle("Setup Complete")
                .setNegativeButton("Finish"){ _, _ ->
                    finish()
                }
        val d = builder.create()
        d.show()
        try {
            initAlertDialog(this, d)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Adds a delay of the given seconds just before the add placeholder, and shows the max dialog
     * when the strip is full.
     */
    fun addDelayButton(delay:Double){
        var hasAddButton = false
        for(i in 0 until sceneButtonArray.size){
            if(sceneButtonArray[i].deviceType == 0)hasAddButton = true
        }

        // The strip is full when it holds 20 entries and none is the placeholder; below 20 the
        // last entry is taken to be the placeholder and is removed next.
        if(sceneButtonArray.size>=maxSceneCount&&!hasAddButton){
            showMaxScenesDialog()
            return
        }

        //Remove the add button
        sceneButtonArray.removeAt(sceneButtonArray.lastIndex)

        //Add selected button
        val mPager = findViewById<ViewPager>(ViewIds.viewPager)
        // The delay takes the virtualDeviceId of the current pager page, or none when the remote
        // has no devices. It takes the add entry's old slot, e.g. [k1, add] becomes [k1, delay,
        // add].
        sceneButtonArray.add(SceneKey(getCurrentHardwareInfo(this).macAddress ,devices.getOrNull(mPager.currentItem)?.virtualDeviceId ?: "",2,delay.toString()))
        //Add back the add button if max buttons has not been reached
        if(sceneButtonArray.size<maxSceneCount){
            sceneButtonArray.add(SceneKey())
        }

        //Only insert when the add button is last item. Else the new key took the add button's place
        if(sceneButtonArray[sceneButtonArray.lastIndex].deviceType==0){
            // With 18 keys plus the add entry, the new delay lands at index 18 and the add entry
            // moves to 19, so an insert at 18 is reported. With 19 keys plus the add entry, the
            // delay takes index 19, no add entry is appended, and that slot is reported as
            // changed.
            viewAdapter.notifyItemInserted(sceneButtonArray.lastIndex-1)
        } else viewAdapter.notifyItemChanged(sceneButtonArray.lastIndex)
        findViewById<RecyclerView>(ViewIds.rvScene).scrollToPosition(sceneButtonArray.lastIndex)
    }

    /**
     * Same flow as addDelayButton, but the entry is a device key built from the tapped code;
     * onDeviceCodeClicked has already rejected null and empty codes.
     */
    fun addDeviceButton(deviceCode: DeviceRecord?){
        var hasAddButton = false
        for(i in 0 until sceneButtonArray.size){
            if(sceneButtonArray[i].deviceType == 0)hasAddButton = true
        }

        if(sceneButtonArray.size>=maxSceneCount&&!hasAddButton){
            showMaxScenesDialog()
            return
        }

        //Remove the add button
        sceneButtonArray.removeAt(sceneButtonArray.lastIndex)

        deviceCode?.apply {
            // keyId takes the record's keyId and virtualDeviceId its slot. Both are later
            // parsed as integers for display and encoding, and both must be non-null here.
            val s = SceneKey(getCurrentHardwareInfo(this@ExtenderModeActivity).macAddress ,virtualDeviceId, 1, keyId!!)
            sceneButtonArray.add(s)
        }

        //Add back the add button if max buttons has not been reached
        if(sceneButtonArray.size<maxSceneCount){
            sceneButtonArray.add(SceneKey())
        }

        //Only insert when the add button is last item. Else the new key took the add button's place
        if(sceneButtonArray[sceneButtonArray.lastIndex].deviceType==0){
            // The notification follows the same placeholder rule as in addDelayButton.
            viewAdapter.notifyItemInserted(sceneButtonArray.lastIndex-1)
        } else viewAdapter.notifyItemChanged(sceneButtonArray.lastIndex)
        findViewById<RecyclerView>(ViewIds.rvScene).scrollToPosition(sceneButtonArray.lastIndex)
    }

    /**
     * Finds the pager page whose device has the given virtualDeviceId; if none matches, page 0 is
     * used.
     */
    fun selectDevicePage(deviceId:String){
        //Loop through devices to find what page to go to
        var position = 0
        for(i in 0 until devices.size){
            if(devices[i].virtualDeviceId ==deviceId){
                position = i
                break
            }
        }
        //Keep the page change listener from changing the selection
        suppressPageChange=true

        val mPager = findViewById<ViewPager>(ViewIds.viewPager)
        // Setting currentItem triggers onPageSelected, which sees the flag and leaves
        // selectedLocation as set by the caller.
        mPager.currentItem = position
        // The page selection fires during the move; the page already shown fires none.
        suppressPageChange=false
    }

    /**
     * True when every stored device of this remote has at least one code row; with no devices it
     * is true. onCreate uses this to decide between building the screen at once and fetching
     * codes.
     */
    fun hasAllDeviceCodes():Boolean{
        val db = AppDatabase.getDatabase(this)!!
        val devices = db.deviceDao.getDevices(getCurrentHardwareInfo(this).macAddress)
        for(d in devices){
            var keys = appDB.codeDao.getCodes(getCurrentHardwareInfo(this).macAddress , d.virtualDeviceId)
            if(keys.isEmpty())return false
        }
        return true
    }

    /**
     * Undoes the visibility part of showFragment by hiding the overlay layouts.
     */
    fun hideSubLayouts(){
        runOnUiThread {
            findViewById<ConstraintLayout>(ViewIds.subLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(ViewIds.cutLayout).visibility = View.GONE
        }
    }

    /**
     * Hides the code-fetch progress view before showing the error; Cancel closes the screen.
     */
    fun showConnectionError(status:Int,message:String){
        runOnUiThread {
            toggleProgressView(false)
            connectionFailDialogBuilder(this,status,message).setPositiveButton(R.string.Retry) { _, _ ->
            }.setNegativeButton(R.string.Cancel){_,_->
                finish()
            }.create().show()
        }
    }

    /**
     * Back first closes a visible tutorial, but only while no scene strip has been loaded;
     * otherwise it leaves the screen.
     */
    override fun onBackPressed() {
        //Hide tutorial
        if(!sceneLoaded && findViewById<ConstraintLayout>(ViewIds.layoutTu).visibility == View.VISIBLE){
            setTutorialVisible(false)
        }else{
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extender_mode)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        mFirebaseAnalyticsManager = AnalyticsLogger(this, getCurrentHardwareInfo(this))
        appDB = AppDatabase.getDatabase(this)!!
        // The handler must exist before bindService, because onServiceConnected passes handler!!
        // to getConnection in extender mode.
        handler = ActivityHandler(this)
        // Read before the bind and before the layout is set up, since both depend on it.
        isExtenderMode = intent.getBooleanExtra("isExtenderMode",false)

        findViewById<PhotoView>(ViewIds.photoView).setImageResource(R.drawable.img_scene_tu)

        // One entry per location slot for this model, shared with the location grid.
        deviceLocationList = DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(this).modelNumber)
        //Bind service
        bindService(Intent(this, DeviceConnectionService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)


        vibrator = application.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // In extender mode there is no scene to build, so the strip is hidden.
        if(isExtenderMode) {
            findViewById<RecyclerView>(ViewIds.rvScene).visibility = View.GONE
        }

        findViewById<ViewPager>(ViewIds.viewPager).addOnPageChangeListener(object:ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                if(suppressPageChange){
                    suppressPageChange = false
                }else{
                    // A page turned by the user makes that device's slot the selected location and
                    // refreshes the grid highlight.
                    selectedLocation = devices[position].virtualDeviceId.toInt()
                    deviceLocationViewAdapter.notifyDataSetChanged()
                }
            }

        })


        // setupViewPager must come before setupDeviceList, which reads devices[0].
        // loadSceneButtons creates viewAdapter, which addDelayButton and addDeviceButton need.
        if(hasAllDeviceCodes()){
            //Already have all codes. Setup viewpager immediately
            setupViewPager()
            //Load favorite keys
            loadSceneButtons()
            //Setup clickable list of devices
            setupDeviceList()
        }else{
            //Need to fetch codes from server
            fetchDeviceCodes()
        }
        findViewById<Button>(ViewIds.btnTutorial).setOnClickListener {
            sceneLoaded = false
            setTutorialVisible(false)
        }
        findViewById<CheckBox>(ViewIds.checkBox).setOnCheckedChangeListener { _, isChecked ->
            Log.d("checkBox","checkBox $isChecked")
            // Checking the box stores the tutorial flag, so the tutorial is not shown
            // automatically next time.
            LocalPrefs(this).setSceneGuideV2(isChecked)
        }
        // The tutorial opens automatically only when the flag is unset and the screen is not in
        // extender mode.
        if(!LocalPrefs(this).isSceneGuideV2&&!isExtenderMode){
            //Show Tutorial
            setTutorialVisible(true)
        }else{
            setTutorialVisible(false)
        }
    }

    fun setTutorialVisible(isVisible:Boolean){
        val checkBox = findViewById<CheckBox>(ViewIds.checkBox)
        // The checkbox is synced to the stored flag; its change listener then writes the same
        // value back.
        checkBox.isChecked = LocalPrefs(this).isSceneGuideV2
        if(isVisible){
            findViewById<ConstraintLayout>(ViewIds.layoutTu).visibility = View.VISIBLE
        }else{
            findViewById<ConstraintLayout>(ViewIds.layoutTu).visibility = View.GONE
        }
        // Rebuilds the menu so it matches the tutorial's new visibility.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if(!isExtenderMode) {
            // While the tutorial is visible the menu is empty; in extender mode no menu is
            // inflated at all.
            val m = if( findViewById<ConstraintLayout>(ViewIds.layoutTu).visibility == View.VISIBLE) R.menu.menu_empty else R.menu.menu_add_device
            menuInflater.inflate(m, menu)
        }
        Log.d("pnDebug","pnDebug -==================")
        optionsMenu = menu

        return true
    }

    override fun onDestroy() {
        try {
            if (deviceConnection != null)
                // The connection is handed back to the service with the same handler before
                // unbinding; exceptions from either call are only printed.
                connectionService?.discardConnection(deviceConnection!!, handler!!)
            unbindService(serviceConnection)
        }catch (e:Exception){
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_help->{
                setTutorialVisible(true)
                return true
            }
            // Opens the save flow and then falls through to the superclass handler.
            R.id.action_next -> showSceneSelectDialog()
            android.R.id.home->{
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the location grid and highlights the first device's slot.
     */
    fun setupDeviceList(){
        // use a grid layout manager

        val spanCount = if(DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(this).modelNumber).size>=8) 4 else 3

        // Models with 8 or more locations get 4 columns, and others get 3, so 6 locations fill 2
        // rows of 3.
        deviceLocationViewManager = GridLayoutManager(this,spanCount, RecyclerView.VERTICAL,false)
        deviceLocationViewAdapter = DeviceLocationAdapter(deviceLocationList)

        findViewById<RecyclerView>(ViewIds.rvDeviceLocation).apply {
            // set the custom adapter to the RecyclerView
            addItemDecoration(GridSpacingDecoration(6))
            adapter = deviceLocationViewAdapter
            layoutManager = deviceLocationViewManager
        }
        if(devices.size>0) {
            // Starts the highlight on the device shown on pager page 0.
            selectedLocation = devices[0].virtualDeviceId.toInt()
            deviceLocationViewAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Runs on a background thread. For each device without code rows it downloads IR codes, maps
     * them to entries with KeyMapper and stores them, then builds the screen on the UI thread.
     */
    fun fetchDeviceCodes(){
        toggleProgressView(true)
        AsyncTask.execute {
            val db = AppDatabase.getDatabase(this)!!
            val devices = db.deviceDao.getDevices(getCurrentHardwareInfo(this).macAddress)
            for(d in devices){
                var keys = appDB.codeDao.getCodes(getCurrentHardwareInfo(this).macAddress , d.virtualDeviceId)
                if(keys.isEmpty()){
                    val resp = ConexumApi(this).getIrCodes(getCurrentHardwareInfo(this),d)
                    if(resp.isSuccess){
                        val codes = resp.deviceCodeList
                        val keyMapper = KeyMapper(getCurrentHardwareInfo(this).modelNumber!!,codes,d.region,d.categoryId)
                        val currentDeviceCode = keyMapper.buildEntries(getCurrentHardwareInfo(this),d)
                        for (i in 0 until currentDeviceCode.size) {
                            appDB.codeDao.insertCodes(currentDeviceCode[i])
                        }
                    }else{
                        // The first failed download stops the loop and returns without building
                        // the pager, strip or grid, so the error dialog is all that is left to act
                        // on.
                        showConnectionError(resp.statusCode, resp.message)
                        return@execute
                    }
                }
            }
            // The setup order is the same as in onCreate, for the same reasons.
            runOnUiThread {
                toggleProgressView(false)
                //Setup viewpager immediately
                setupViewPager()
                //Load favorite keys
                loadSceneButtons()
                //Setup clickable list of devices
                setupDeviceList()
            }
        }
    }

    /**
     * Accessors for the bound service; the rename dialog uses the getter to request its
     * connection.
     */
    fun getConnectionService():DeviceConnectionService?{
        return connectionService
    }

    fun setConnectionService(service:DeviceConnectionService?){
        connectionService = service
    }

    /**
     * Rebuilds sceneButtonArray from stored favorites for this remote and scene, then attaches the
     * strip adapter and swipe/drag helper to that same list.
     */
    fun loadSceneButtons(){
        sceneButtonArray.clear()
        if(intent.getStringExtra("sceneId")!=null){
            hasSceneId = true
        }
        // A missing extra becomes "", so favorites are looked up under an empty scene id.
        sceneId = intent.getStringExtra("sceneId") ?: ""
        sceneLoaded = true

        //Load Button Data from Database
        appDB.favoriteDao.getFavorites(getCurrentHardwareInfo(this).macAddress ,sceneId!!).forEach {
            // Device keys are filtered against the stored device and code tables, while delays and
            // other types are kept as stored.
            when(it.deviceType){
                1->{
                    // Device keys are kept only when their device exists, has a category, and the
                    // key has a code.
                    val addedDevice = appDB.deviceDao.getDevice(it.macAddress, it.virtualDeviceId)
                    if(addedDevice!= null) {
                        //Remove unusable devices
                        if (!addedDevice.isCategoryUnset) {
                            //Find key code
                            val code = appDB.codeDao.getCode(it.macAddress, it.virtualDeviceId, it.keyId)
                            //Remove unusable keys
                            code?.apply {
                                sceneButtonArray.add(it)
                            }
                        }
                    }
                }
                else->{
                    sceneButtonArray.add(it)
                }
            }
        }

        //Add the add button if max buttons has not been reached
        if(sceneButtonArray.size<maxSceneCount){
            // A placeholder is appended only while there is room, so a stored 20-entry scene loads
            // with no add entry.
            sceneButtonArray.add(SceneKey())
        }
        // A one-row horizontal grid makes the strip scroll sideways.
        viewManager = GridLayoutManager(this,1, RecyclerView.HORIZONTAL,false)
        viewAdapter = SceneRyAdapter(sceneButtonArray)
        // The touch callback gets the adapter as its SwipeCallback and the same list, so swipes
        // and drags edit sceneButtonArray directly.
        val swipeHandler = ItemTouchCallback(viewAdapter as SceneRyAdapter, sceneButtonArray)
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        findViewById<RecyclerView>(ViewIds.rvScene).apply {
            itemTouchHelper.attachToRecyclerView(this)
            // set the custom adapter to the RecyclerView
            adapter = viewAdapter
            layoutManager = viewManager
        }
    }

    fun setupViewPager(){
        val db = AppDatabase.getDatabase(this)!!
        val d = db.deviceDao.getDevices(getCurrentHardwareInfo(this).macAddress)
        // The shared list is cleared and refilled rather than replaced, so other code holding
        // devices sees the new contents.
        devices.clear()
        devices.addAll(d)
        val adapter = ScenePagerAdapter(this.supportFragmentManager, devices)
        findViewById<ViewPager>(ViewIds.viewPager).adapter = adapter
        // Keeps up to 10 pages on each side of the current one alive, so device fragments are not
        // rebuilt while paging.
        findViewById<ViewPager>(ViewIds.viewPager).offscreenPageLimit = 10
    }

    /**
     * Shows the given fragment in the sub layout with the cover layout visible over the main
     * screen; hideSubLayouts hides them again.
     */
    fun showFragment(fragment: Fragment){

        runOnUiThread {
            val fr = supportFragmentManager.beginTransaction()
            fr.replace(R.id.subLayout, fragment)
            fr.commit()
            findViewById<ConstraintLayout>(ViewIds.mainLayout).isClickable = false
            findViewById<ConstraintLayout>(ViewIds.mainLayout).isFocusable = false
            findViewById<ConstraintLayout>(ViewIds.cutLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(ViewIds.subLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Safe to call from any thread; shows a non-cancelable notice that the scene has reached its
     * maximum size.
     */
    fun showMaxScenesDialog(){
        runOnUiThread {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setCancelable(false)
            dialogBuilder.setMessage(R.string.alert_msg_reachMaxSceneAction)
                .setPositiveButton(R.string.OK) { _, _ -> }
            val d = dialogBuilder.create()
            d.show()
            try {
                initAlertDialog(this, d)
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Entry point for key taps from the device pages. Codes that are null or have no IR data are
     * ignored before any vibration.
     */
    fun onDeviceCodeClicked(deviceCode:DeviceRecord?){
        //Prevent invalid devices from being added
        if(deviceCode==null)return
        else if(deviceCode.irData==null)return
        else if(deviceCode.irData=="")return

        // VibrationEffect exists only from Android O onward; older versions use the duration-only
        // call. Both vibrate for 100 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(100)
        }
        // In extender mode the IR data is sent as command 26 over the current connection. If no
        // connection is open, nothing is sent.
        if(isExtenderMode) {
            //Send the IR code directly
            deviceConnection?.sendCommand(26, deviceCode.irData)
        }else{
            addDeviceButton(deviceCode)
        }
    }
}
