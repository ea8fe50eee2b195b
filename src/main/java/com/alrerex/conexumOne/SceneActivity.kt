/*
 * Lists the scenes stored for the current hardware and lets the user run, rename, delete, edit or
 * add them. onCreate binds DeviceConnectionService, and once bound, a DeviceConnection is opened
 * that reports back through ActivityHandler. The handler's message codes show or hide the two
 * loading indicators, report a connection failure, or reload the list. loadScenes rebuilds the
 * list from the local database on each onResume, after those messages and after a rename. Delete
 * and rename run network requests on worker threads and post UI work back with runOnUiThread,
 * while a trigger layout can replace the list, with back, up and the menu following whichever view
 * is visible.
 */
package com.alrerex.conexumOne

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.graphics.drawable.AnimationDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.connection.DeviceConnection
import com.alrerex.conexumOne.connection.DeviceConnectionService
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.extender.ExtenderModeActivity
import com.alrerex.conexumOne.model.Scene
import com.alrerex.conexumOne.network.ConexumApi
import com.alrerex.conexumOne.view.LoadingDialog

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale

class SceneActivity : AppCompatActivity() {
    /**
     * Backing list for SceneAdapter; loadScenes clears and refills this same instance and hands it
     * to a new adapter.
     */
    private val scenes = arrayListOf<Scene>()
    /**
     * The non-cancelable Connecting dialog owned by showLoading; each showLoading(true) replaces
     * it with a new one.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Progress indicator owned by showProgress, separate from loadingDialog, so hiding one leaves
     * the other as it is.
     */
    private var loadingView: LoadingDialog? = null
    /**
     * Null until onServiceConnected runs, and connection stays null until then too.
     */
    private var service: DeviceConnectionService? = null
    /**
     * Used to send scene commands and released in onDestroy; every send uses ?. so nothing goes
     * out while it is null.
     */
    private var connection: DeviceConnection? = null
    /**
     * Created in onCreate before bindService, which is why onServiceConnected can unwrap it with
     * !!.
     */
    private var handler: ActivityHandler? = null
    /**
     * Assigned in onCreate, and onResume, which calls loadScenes, always runs after onCreate.
     */
    private lateinit var appDatabase: AppDatabase
    /**
     * Replaced together with layoutManager on every loadScenes call.
     */
    private lateinit var adapter: RecyclerView.Adapter<*>
    private lateinit var layoutManager: RecyclerView.LayoutManager
    /**
     * Receives connection events. It holds the activity through a WeakReference, so pending
     * messages don't keep a destroyed activity alive. The no-argument Handler constructor ties it
     * to the looper of the creating thread, which is the main thread in onCreate.
     */
    class ActivityHandler(activity: SceneActivity) : Handler() {
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // Messages arriving after the activity is collected, finishing or destroyed are
            // dropped.
            val activity = activityRef.get() ?: return
            if(activity.isFinishing || activity.isDestroyed) return

            msg.data
            // Each code only changes indicators or reloads the list; codes not listed here are
            // ignored.
            when (msg.what) {
                // 901 hides the Connecting dialog, and 903 shows it again.
                901 -> {
                    activity.showLoading(false)
                }
                903 -> {
                    activity.showLoading(true)
                }
                // 902 clears both indicators and shows the failure dialog, whose OK button closes
                // the activity.
                902 -> {
                    activity.showLoading(false)
                    activity.showConnectionError()
                    activity.showProgress(false)
                }
                // 9028 hides the progress indicator and rebuilds the list from the database.
                9028 -> {
                    activity.showProgress(false)
                    activity.loadScenes()
                }

            }
        }
    }

    /**
     * Posts to the UI thread so the handler or a worker can call it; pressing OK finishes the
     * activity.
     */
    private fun showConnectionError() {
        runOnUiThread {
            showLoading(false)
            deviceConnectionFailDialogBuilder(this@SceneActivity)
                .setNegativeButton(R.string.OK) { _, _ -> this@SceneActivity.finish() }
                .create()
                .show()
        }
    }

    private val serviceConnection = object:ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {

        }

        // The cast holds because the bind targets this app's own DeviceConnectionService, whose
        // binder is a ServiceBinder in the same process.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val serviceBinder = binder as DeviceConnectionService.ServiceBinder
            service = serviceBinder.getService()
            // The Connecting dialog goes up before the connection is requested, and handler code
            // 901 or 902 takes it down again.
            showLoading(true)
            // The handler passed here is the one onDestroy later hands to discardConnection.
            connection = service?.getConnection(getCurrentHardwareInfo(this@SceneActivity),handler!!)
        }
    }

    /**
     * Callable from worker threads, as RenameTask and the delete task do, because all view work is
     * posted with runOnUiThread. A show first dismisses any visible dialog, so at most one
     * Connecting dialog is up.
     */
    @SuppressLint("InflateParams")
    fun showLoading(show: Boolean, code: Int = 0) {
        runOnUiThread {
            if (show) {
                if (loadingDialog != null && loadingDialog!!.isShowing) {
                    loadingDialog!!.dismiss()
                }
                val view: View = layoutInflater.inflate(R.layout.dialog_loading, null)
                val builder = AlertDialog.Builder(this@SceneActivity)
                builder.setView(view)
                val msg = getString(R.string.Connecting)
                val textView = view.findViewById<TextView>(R.id.tvMessage)
                // Not cancelable, so back or an outside tap cannot close it; only
                // showLoading(false) or the next showLoading(true) does.
                builder.setCancelable(false)
                textView.text = msg
                loadingDialog = builder.create()
                loadingDialog?.show()
            } else {
                loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Opens a non-cancelable rename dialog with the current name filled in. Save hands the
     * EditText and the Scene to RenameListener, and Cancel only closes the dialog.
     */
    @SuppressLint("InflateParams")
    private fun showRenameDialog(scene:Scene) {
        val view: View = layoutInflater.inflate(R.layout.dialog_rename, null)
        val builder = AlertDialog.Builder(this@SceneActivity)
        builder.setView(view)
        val etName = view.findViewById<EditText>(R.id.etName)
        etName.setText(scene.sceneName)
        builder.setMessage("What would you like to rename this scene?")
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.Save),
                RenameListener(this@SceneActivity, etName, scene)
            )
            .setNegativeButton(getString(R.string.Cancel), CancelRenameListener)
        val alert = builder.create()
        // The dialog is always built, but it is shown only while the activity is alive, so no
        // window is attached to a finishing activity.
        if (!isFinishing && !isDestroyed) {
            alert?.show()
            // initAlertDialog runs after show(); any exception from it is printed and the dialog
            // stays up.
            try {
                initAlertDialog(this@SceneActivity, alert)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Callable from worker threads: it hides the progress indicator, then shows the failure dialog
     * built from errorCode and message, where Cancel finishes the activity.
     */
    fun showErrorDialog(errorCode: Int, message: String) {
        runOnUiThread {
            showProgress(false)
            connectionFailDialogBuilder(this@SceneActivity, errorCode, message)
                .setPositiveButton(R.string.Retry, RetryListener)
                .setNegativeButton(R.string.Cancel) { _, _ -> this@SceneActivity.finish() }
                .create()
                .show()
        }
    }

    /**
     * Swaps the list for the trigger layout or back, starting or stopping its animation. It then
     * rebuilds the options menu so onCreateOptionsMenu picks the matching menu.
     */
    fun setTriggerLayoutVisible(visible:Boolean) {
        if(visible) {
            findViewById<ConstraintLayout>(R.id.layoutTu).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvScene).visibility = View.GONE
            try {
                // The cast throws if the image holds another drawable type; the exception is
                // printed and the visibility swap still stands.
                val animationDrawable: AnimationDrawable? = findViewById<ImageView>(R.id.imageView).drawable as AnimationDrawable?
                animationDrawable?.start()
            }catch (ex:Exception) {ex.printStackTrace()}
        }else {
            findViewById<ConstraintLayout>(R.id.layoutTu).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvScene).visibility = View.VISIBLE
            try {
                val animationDrawable: AnimationDrawable? = findViewById<ImageView>(R.id.imageView).drawable as AnimationDrawable?
                animationDrawable?.stop()
            }catch (ex:Exception) {ex.printStackTrace()}
        }
        invalidateOptionsMenu()
    }

    /**
     * Back first closes a visible trigger layout, and only a second press leaves the activity.
     */
    override fun onBackPressed() {
        if(findViewById<ConstraintLayout>(R.id.layoutTu).visibility == View.VISIBLE) {
            setTriggerLayoutVisible(false)
        }else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The database and handler must exist before bindService below, since onResume and the
        // bind callback use them.
        appDatabase = AppDatabase.getDatabase(this@SceneActivity)!!
        handler = ActivityHandler(this@SceneActivity)

        // If some how our layout receive a click, just eat it
        findViewById<ConstraintLayout>(R.id.layoutTu).setOnClickListener (NoOpClickListener)


        // The trigger layout's back button returns to the scene list without leaving the activity.
        findViewById<Button>(R.id.btnBack).setOnClickListener {
            setTriggerLayoutVisible(false)
        }

        // Bind to our own service
        bindService(Intent(this@SceneActivity, DeviceConnectionService::class.java), serviceConnection, BIND_AUTO_CREATE)
    }

    /**
     * While the trigger layout shows, the empty menu removes the help action; otherwise the help
     * menu supplies action_help.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if(findViewById<ConstraintLayout>(R.id.layoutTu).visibility == View.VISIBLE)
            menuInflater.inflate(R.menu.menu_empty, menu)
        else
            menuInflater.inflate(R.menu.menu_faq, menu)
        return true
    }

    fun getLoadingDialog():AlertDialog? {return loadingDialog}

    fun getService(): DeviceConnectionService? {
        return service
    }

    /**
     * Must run on the UI thread since it sets the RecyclerView's adapter. Its callers are
     * onResume, the handler's 9028 case and RenameRefreshTask.
     */
    fun loadScenes() {
        scenes.clear()
        // Only scenes stored under the current hardware's MAC address are listed.
        scenes.addAll(appDatabase.historyDao.getByMacAddress(getCurrentHardwareInfo(this@SceneActivity).macAddress))
        // Pads short lists with a default-constructed Scene row: three stored scenes give four
        // rows, while four or more get no extra row.
        if(scenes.size < 4) {
            scenes.add(Scene())
        }

        // A new adapter and layout manager are made on each call instead of notifying the old
        // adapter, so every row is bound again.
        layoutManager = LinearLayoutManager(this@SceneActivity)
        adapter = SceneAdapter(scenes)
        findViewById<RecyclerView>(R.id.rvScene).let {
            it.layoutManager = layoutManager
            it.adapter = adapter
        }
    }

    override fun onDestroy() {
        // Releases the connection with the handler it was opened with, then unbinds. unbindService
        // throws if no bind is registered, and the catch lets super.onDestroy still run.
        try {
            if(connection != null &&service != null) {
                service?.discardConnection(connection!!,handler!!)
            }
            unbindService(serviceConnection)
        }catch (ex:Exception) {ex.printStackTrace()}
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Up goes through onBackPressed, so it too closes the trigger layout first.
            android.R.id.home ->{
                onBackPressed()
                return true
            }
            // Help opens the trigger dialog, which falls back to the inline trigger layout if
            // building the dialog fails.
            R.id.action_help->{
                showTriggerDialog()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }


    fun setLoadingDialog(loadingDialog: AlertDialog?) {
        this.loadingDialog = loadingDialog
    }

    override fun onResume() {
        super.onResume()
        // The list is reread from the database each time the activity returns to the foreground,
        // e.g. from ExtenderModeActivity.
        loadScenes()
    }

    fun setService(service: DeviceConnectionService?) {
        this.service = service
    }

    /**
     * Asks before deleting; Yes shows the progress indicator and sends the delete request on a
     * worker thread.
     */
    fun confirmDeleteScene(scene:Scene) {
        val builder = AlertDialog.Builder(this@SceneActivity)
        builder.setMessage("Are you sure you would like to delete this scene?")
            .setPositiveButton(R.string.Yes) { _, _ ->
                showProgress(true)
                AsyncTask.execute {
                    // The request carries the scene id, the hardware info and how many locations
                    // the model has.
                    val responseModel = ConexumApi(this@SceneActivity).deleteSceneControl(scene.sceneId,getCurrentHardwareInfo(this@SceneActivity),DeviceHelper.getDeviceLocations(getCurrentHardwareInfo(this@SceneActivity).modelNumber).size)
                    // Closes any Connecting dialog; the progress indicator stays until
                    // showErrorDialog or a 9028 message hides it.
                    showLoading(false)
                    // On success the scene id goes to the device with command 9028. toInt throws
                    // if the id is not numeric, and nothing is sent while connection is null.
                    if(responseModel.isSuccess) connection?.sendCommand(9028,null,scene.sceneId.toInt())
                    else{
                        showErrorDialog(responseModel.statusCode,responseModel.message)
                    }
                }
            }
            .setNegativeButton(R.string.No,CancelDeleteListener)
        val alertDialog = builder.create()
        alertDialog.show()
        try {
            initAlertDialog(this@SceneActivity, alertDialog)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Posted to the UI thread. A show dismisses the previous indicator first and displays the new
     * one only on a live activity.
     */
    fun showProgress(show:Boolean) {
        runOnUiThread{
            if (show) {
                loadingView?.dismiss()
                loadingView = LoadingDialog(this@SceneActivity)
                if(!isDestroyed && !isFinishing) loadingView?.show()
            } else {
                loadingView?.dismiss()
            }
        }
    }


    /**
     * Builds the trigger dialog around the model's setup image and animates it when it is an
     * AnimationDrawable. Any exception while building or showing it falls back to the inline
     * trigger layout through setTriggerLayoutVisible(true).
     */
    fun showTriggerDialog(triggerType:Int=1) {
        try {
            val v = LayoutInflater.from(this@SceneActivity).inflate(R.layout.dialog_scene_trigger,null)
            val builder = AlertDialog.Builder(this@SceneActivity).setView(v)
            val imageView: ImageView = v.findViewById(R.id.imageView)
            val price: TextView = v.findViewById(R.id.tvPrice)

            imageView.setImageResource(
                DeviceHelper.getSetupImage(getCurrentHardwareInfo(this@SceneActivity).modelNumber,
                    0)
            )
            // This cast throws when the setup image is another drawable type, which sends control
            // to the fallback.
            val animationDrawable = imageView.drawable as AnimationDrawable?
            animationDrawable?.start()

            // Guide starts GuideActivity, and OK only closes the dialog.
            builder.setTitle("Scene Trigger").setNegativeButton(R.string.OK, OkListener)
                .setPositiveButton("Guide") { _, _ -> startActivity(Intent(this@SceneActivity, GuideActivity::class.java)) }
            val alart = builder.create()
            alart.show()
            initAlertDialog(this@SceneActivity, alart)
        }catch(ex:Exception) {
            ex.printStackTrace()
            setTriggerLayoutVisible(true)
        }
    }


    /**
     * Inner so rows can reach appDatabase, connection and the activity's dialogs. It binds over
     * the same scenes instance that loadScenes fills.
     */
    inner class SceneAdapter(private val scenes: ArrayList<Scene>) : RecyclerView.Adapter<SceneAdapter.SceneViewHolder>() {

        /**
         * Looks up every child view once and keeps it in the holder, so binding does no
         * findViewById.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_secne,parent,false)
            val ivDelete = v.findViewById<ImageView>(R.id.ivDelete)
            val layoutAdd = v.findViewById<ConstraintLayout>(R.id.layoutAdd)
            val layoutContent = v.findViewById<ConstraintLayout>(R.id.layoutContent)
            val ivPlay = v.findViewById<ImageView>(R.id.ivPlay)
            val ivEdit = v.findViewById<ImageView>(R.id.ivEdit)
            val tvName = v.findViewById<TextView>(R.id.tvName)
            val tvKeys = v.findViewById<TextView>(R.id.tvKeys)
            val ivAddIcon = v.findViewById<ImageView>(R.id.ivAddIcon)
            val ivEditName = v.findViewById<ImageView>(R.id.ivEditName)
            val tvLastUpdate = v.findViewById<TextView>(R.id.tvLastUpdate)
            return SceneViewHolder(v,v.findViewById<TextView>(R.id.tvAddDevice),ivDelete,layoutAdd,layoutContent,ivEdit,ivPlay,tvName,tvKeys,ivAddIcon,ivEditName,tvLastUpdate)
        }

        override fun onBindViewHolder(holder: SceneViewHolder, position: Int) {
            // One layout serves both kinds of row: an add item shows only the add section, and any
            // other scene shows only its content.
            if(scenes[position].isAddItem) {
                holder.getAddLayout().visibility = View.VISIBLE
                holder.getContentLayout().visibility = View.GONE
            }else {
                holder.getAddLayout().visibility = View.GONE
                holder.getContentLayout().visibility = View.VISIBLE
                holder.getNameView().text = scenes[position].sceneName

                // The action count comes from a database query on every bind, keyed by MAC address
                // and scene id.
                val favorites = appDatabase.favoriteDao.getBySceneId(getCurrentHardwareInfo(this@SceneActivity).macAddress,scenes[position].sceneId)

                val timeStamp = scenes[position].lastUpdate
                val cal = Calendar.getInstance(Locale.ENGLISH)
                // lastUpdate holds seconds and is scaled to milliseconds, so "60" becomes 60000.
                cal.timeInMillis = timeStamp.toLong() * 1000L
                val dateString = DateFormat.format("MMM dd, yyyy hh:mm a",cal).toString()
                // For example, scene id 3 with two stored favorites reads "Scene 3, 2 Actions".
                holder.getKeysView().text = "Scene ${scenes[position].sceneId}, ${favorites.size} Actions"
                // The AM/PM marker is uppercased, so "09:15 pm" is shown as "09:15 PM".
                holder.getLastUpdateView().text = dateString.replace("am","AM").replace("pm","PM")
            }
            // The rename handler is set on every row, add rows included, and captures the position
            // given at bind time.
            holder.getEditNameButton().setOnClickListener {
                showRenameDialog(scenes[position])
            }

            // The add icon is tinted with colorPrimary on every bind.
            holder.getAddIcon().setColorFilter(ContextCompat.getColor(this@SceneActivity,R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
            // This handler and the ones below read holder.adapterPosition at click time, so they
            // act on the row's current position.
            holder.getDeleteButton().setOnClickListener {
                confirmDeleteScene(scenes[holder.adapterPosition])
            }
            holder.getPlayButton().setOnClickListener {
                Toast.makeText(this@SceneActivity,"Scene start",Toast.LENGTH_SHORT).show()

                // Starts the scene on the device with command 9027 and the scene id as an Int;
                // nothing is sent while connection is null.
                connection?.sendCommand(9027,null,scenes[holder.adapterPosition].sceneId.toInt())
            }
            // A scene with an empty id opens ExtenderModeActivity with no extra; otherwise the id
            // is passed as the sceneId extra.
            holder.getEditButton().setOnClickListener {
                if(scenes[holder.adapterPosition].sceneId.isEmpty()) {
                    startActivity(Intent(this@SceneActivity, ExtenderModeActivity::class.java))
                }else {
                    startActivity(Intent(this@SceneActivity, ExtenderModeActivity::class.java).putExtra("sceneId",scenes[holder.adapterPosition].sceneId))
                }
            }
            // Tapping anywhere on the row does the same as the edit button.
            holder.itemView.setOnClickListener {
                if(scenes[holder.adapterPosition].sceneId.isEmpty()) {
                    startActivity(Intent(this@SceneActivity, ExtenderModeActivity::class.java))
                }else {
                    startActivity(Intent(this@SceneActivity, ExtenderModeActivity::class.java).putExtra("sceneId",scenes[holder.adapterPosition].sceneId))
                }
            }
        }

        override fun getItemCount(): Int {
            return scenes.size
        }

        /**
         * Always 0, so there is a single view type, and onBindViewHolder switches the add and
         * content sections by visibility.
         */
        override fun getItemViewType(position: Int): Int {
            return 0
        }

        /**
         * Keeps the child views found in onCreateViewHolder, and its getters hand them to
         * onBindViewHolder.
         */
        inner class SceneViewHolder(
            v: View,
            tvAddDevice: TextView,
            private val deleteButton: ImageView,
            private val addLayout: ConstraintLayout,
            private val contentLayout: ConstraintLayout,
            private val editButton: ImageView,
            private val playButton: ImageView,
            private val nameView: TextView,
            private val keysView: TextView,
            private val addIcon: ImageView,
            private val editNameButton: ImageView,
            private val lastUpdateView: TextView
        ):RecyclerView.ViewHolder(v) {
            fun getAddIcon(): ImageView {return addIcon}
            fun getDeleteButton(): ImageView {return deleteButton}
            fun getEditButton(): ImageView {return editButton}
            fun getEditNameButton(): ImageView {return editNameButton}
            fun getPlayButton(): ImageView {return playButton}
            fun getAddLayout(): ConstraintLayout {return addLayout}
            fun getContentLayout(): ConstraintLayout {return contentLayout}
            fun getKeysView(): TextView {return keysView}
            fun getLastUpdateView(): TextView {return lastUpdateView}
            fun getNameView() : TextView {return nameView}
        }
    }
}
