/*
 * Shows a remote-control screen for one stored Device and wires its buttons to that device's
 * stored code records. newInstance packs the device into the arguments bundle, onCreate reads it
 * back, and onActivityCreated loads the device's DeviceRecord rows, passes them through
 * KeyMapper.buildEntries, then routes each resulting record by keyId to a button through
 * bindButton. bindButton decides per button whether it is dimmed with a do-nothing listener, opens
 * a media or numpad sub-screen, or sends its record to ExtenderModeActivity.onDeviceCodeClicked.
 * The host activity must be an ExtenderModeActivity.
 */
package com.alrerex.conexumOne.extender

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.LocalPrefs
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.jsetup.KeyMapper
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceRecord

class ControlDeviceFragment : Fragment() {

    /**
     * Set from the arguments in onCreate; the click handlers read it with !!, so it must be
     * non-null by then.
     */
    var device: Device? = null
        private set

    private lateinit var mainActivity: ExtenderModeActivity

    private var database: AppDatabase? = null

    /**
     * Records produced by KeyMapper, rebuilt each time the activity is created and walked once to
     * bind buttons.
     */
    private lateinit var deviceCodeArray: ArrayList<DeviceRecord>

    /**
     * Accepts any view but acts only on ImageButton and Button; other types are ignored. Each call
     * replaces the button's click listener, so when two records reach one button, e.g. ejectKey
     * then ejectAltKey both going to btnEject, the record processed last is the one sent on click.
     */
    fun bindButton(button: Any, c: DeviceRecord?) {
        when (button) {
            is ImageButton -> {
                // Unless LocalPrefs reports isAvailable, every button except power is drawn at
                // half opacity; it stays enabled and clickable but gets a listener that does
                // nothing, so only power sends a code.
                if (button != requireView().findViewById<ImageButton>(ViewIds.btnPower) && !LocalPrefs(mainActivity).isAvailable) {
                    button.alpha = 0.5f
                    button.isEnabled = true
                    button.isClickable = true
                    button.isFocusable = true
                    button.setOnClickListener(NoOpImageClickListener)
                } else {
                    button.alpha = 1f
                    button.isEnabled = true
                    button.isClickable = true
                    button.isFocusable = true
                    // Media and numpad buttons open a sub-screen for the same device instead of
                    // sending c, which is null for them.
                    if (button == requireView().findViewById<ImageButton>(ViewIds.btnMedia)) {
                        requireView().findViewById<ImageButton>(ViewIds.btnMedia).setOnClickListener {
                            mainActivity.showFragment(MediaControlFragment().newInstance(device!!))
                        }

                    } else if (button == requireView().findViewById<ImageButton>(ViewIds.btnNumPad)) {
                        requireView().findViewById<ImageButton>(ViewIds.btnNumPad).setOnClickListener {
                            mainActivity.showFragment(NumpadControlFragment().newInstance(device!!))
                        }
                    } else {
                        button.setOnClickListener {
                            mainActivity.onDeviceCodeClicked(c)
                        }
                    }
                }
            }

            is Button -> {
                // Same rules as the ImageButton branch; ImageButton is not a Button subclass, so
                // each view reaches exactly one branch.
                if (button != requireView().findViewById<View>(ViewIds.btnPower) && !LocalPrefs(mainActivity).isAvailable) {
                    button.alpha = 0.5f
                    button.isEnabled = true
                    button.isClickable = true
                    button.isFocusable = true
                    button.setOnClickListener(NoOpButtonClickListener)
                } else {
                    button.alpha = 1f
                    button.isEnabled = true
                    button.isClickable = true
                    button.isFocusable = true
                    if (button == requireView().findViewById<View>(ViewIds.btnMedia)) {
                        requireView().findViewById<ImageButton>(ViewIds.btnMedia).setOnClickListener {
                            mainActivity.showFragment(MediaControlFragment().newInstance(device!!))
                        }

                    } else if (button == requireView().findViewById<View>(ViewIds.btnNumPad)) {
                        requireView().findViewById<ImageButton>(ViewIds.btnNumPad).setOnClickListener {
                            mainActivity.showFragment(NumpadControlFragment().newInstance(device!!))
                        }
                    } else {
                        button.setOnClickListener {
                            mainActivity.onDeviceCodeClicked(c)
                        }
                    }
                }
            }
        }
    }

    /**
     * The returned fragment gets the device only through its arguments under the key "device",
     * which needs Device to be Serializable; the assignment to this.device touches only the
     * instance this is called on.
     */
    fun newInstance(device: Device): ControlDeviceFragment {
        this.device = device
        val fragment = ControlDeviceFragment()
        val bundle = Bundle()
        bundle.putSerializable("device", device)
        fragment.arguments = bundle
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a "device" argument the non-null cast throws, so the fragment must be created
        // through newInstance.
        device = (arguments?.getSerializable("device") as Device)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_control_device_av, container, false) as ViewGroup
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity = getActivity() as ExtenderModeActivity

        // getDatabase builds the database on first use; the queries below run synchronously on the
        // main thread, which the builder permits.
        database = AppDatabase.getDatabase(context!!)
        deviceCodeArray = ArrayList()
        val deviceRecords = ArrayList<DeviceRecord>()

        // Looks up records by the current hardware's MAC and the device's virtualDeviceId passed
        // as deviceMacAddress, limited to its codeNum and ordered by index; both device fields
        // must be non-null.
        database?.codeDao?.getCodesForDevice(rcuMacData = mainActivity.getCurrentHardwareInfo().macAddress, deviceMacAddress = device?.virtualDeviceId!!, codeNum = device?.codeNum!!)?.forEach {
            deviceRecords.add(it)
        }

        // Buttons are bound from whatever buildEntries returns for these rows, the model number,
        // region, category and hardware profile, not from the raw rows.
        deviceCodeArray = KeyMapper(modelNumber = mainActivity.getCurrentHardwareInfo().modelNumber!!, records = deviceRecords, region = device!!.region, deviceType = device!!.categoryId).buildEntries(profile = mainActivity.getCurrentHardwareInfo(), device = device!!)

        // These three icons are tinted black with SRC_ATOP; the tint is separate from the alpha
        // bindButton sets later.
        requireView().findViewById<ImageButton>(ViewIds.btnEject).setColorFilter(ContextCompat.getColor(mainActivity, R.color.black), PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageButton>(ViewIds.btnInfo).setColorFilter(ContextCompat.getColor(mainActivity, R.color.black), PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageButton>(ViewIds.btnLastCh).setColorFilter(ContextCompat.getColor(mainActivity, R.color.black), PorterDuff.Mode.SRC_ATOP)

        // Any digit, enter or dash key binds btnNumPad and any play, record, fast-forward, menu,
        // pause or stop key binds btnMedia, both with a null record, so those buttons are bound
        // only when at least one such key is present.
        deviceCodeArray.forEach {


            // A when takes the first matching branch, so a key already matched, such as app1Key,
            // never reaches a later branch like app1KeyFor with an equal value; keys with no
            // branch leave their record unbound.
            when (it.keyId) {
                DeviceHelper.brandCatalog.powerKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnPower), it)
                DeviceHelper.brandCatalog.inputKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnInput), it)
                DeviceHelper.brandCatalog.ejectKey(), DeviceHelper.brandCatalog.ejectAltKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnEject), it)
                DeviceHelper.brandCatalog.muteKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnMute), it)
                DeviceHelper.brandCatalog.menuKey() -> bindButton(requireView().findViewById<Button>(ViewIds.btnMenu), it)
                DeviceHelper.brandCatalog.homeKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnHome), it)
                DeviceHelper.brandCatalog.exitKey(), DeviceHelper.brandCatalog.exitAltKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnExit), it)
                DeviceHelper.brandCatalog.infoKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnInfo), it)
                DeviceHelper.brandCatalog.app1Key() -> bindButton(requireView().findViewById<Button>(ViewIds.btnApp1), it)
                DeviceHelper.brandCatalog.lastChannelKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnLastCh), it)
                in listOf(DeviceHelper.keyDigit1(), DeviceHelper.keyDigit2(), DeviceHelper.keyDigit3(), DeviceHelper.keyDigit4(), DeviceHelper.keyDigit5(), DeviceHelper.keyDigit6(), DeviceHelper.keyDigit7(), DeviceHelper.keyDigit8(), DeviceHelper.keyDigit9(), DeviceHelper.keyDigit0(), DeviceHelper.keyEnter(), DeviceHelper.keyDash()) -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnNumPad), null)

                in listOf(DeviceHelper.keyPlay(), DeviceHelper.keyRecord(), DeviceHelper.keyFastForward(), DeviceHelper.keyMenu(), DeviceHelper.keyPause(), DeviceHelper.keyStop()) -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnMedia), null)

                DeviceHelper.brandCatalog.volumeUpKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnVolUp), it)
                DeviceHelper.brandCatalog.volumeDownKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnVolDown), it)
                DeviceHelper.brandCatalog.channelUpKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnChUp), it)
                DeviceHelper.brandCatalog.channelDownKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnChDown), it)
                DeviceHelper.brandCatalog.sleepKey() -> bindButton(requireView().findViewById<Button>(ViewIds.btnSleep), it)
                // Model-dependent key values that go to the same app1 and info buttons.
                DeviceHelper.brandCatalog.app1KeyFor(mainActivity.getCurrentHardwareInfo().modelNumber) -> bindButton(requireView().findViewById<Button>(ViewIds.btnApp1), it)
                DeviceHelper.brandCatalog.infoKeyFor(mainActivity.getCurrentHardwareInfo().modelNumber) -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnInfo), it)

                DeviceHelper.brandCatalog.upKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnUp), it)
                DeviceHelper.brandCatalog.downKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnDone), it)
                DeviceHelper.brandCatalog.leftKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnLeft), it)
                DeviceHelper.brandCatalog.rightKey() -> bindButton(requireView().findViewById<ImageButton>(ViewIds.btnRight), it)
                DeviceHelper.brandCatalog.okKey() -> bindButton(requireView().findViewById<Button>(ViewIds.btnOk), it)

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
