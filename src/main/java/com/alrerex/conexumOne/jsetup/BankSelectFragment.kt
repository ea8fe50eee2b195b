/*
 * Lets the user choose a bank by touching a remote picture backed by a hidden color-coded click
 * map. Each touch is mapped back into the click-map bitmap, and the pixel color there gives the
 * bank. While the finger is down or moving, the remote image only previews that bank. Lifting the
 * finger commits the choice: the code either asks before overwriting existing data or saves
 * directly. Saving writes the bank into the host activity's current device and codes, then
 * advances the setup stage. [bitmap] must be filled by refreshRemoteImage before any touch
 * arrives, and selectedPosition carries the choice from touch handling to saveSelectedBank.
 */
package com.alrerex.conexumOne.jsetup

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.DeviceHelper
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.getCurrentHardwareInfo
import com.alrerex.conexumOne.initAlertDialog

/**
 * Lets the user pick a bank by touching the remote image.
 *
 * The color of the touched pixel in the click map ([ViewIds.ivClickRemote])
 * identifies the bank; [ViewIds.ivRemote] shows the remote image for that bank.
 */
class BankSelectFragment : Fragment() {
	/**
	 * Host activity, assigned in onActivityCreated. It holds the flow state this screen reads and
	 * writes: mode, current device, codes, allDevices and the stage.
	 */
	private lateinit var mainActivity: JAddDeviceActivity
	/**
	 * Stage captured when the view is set up. saveSelectedBank does nothing if the activity
	 * reports a different stage by then.
	 */
	private var stageIndex = 0
	/**
	 * Click-map bitmap whose pixels are sampled on touch. It is assigned by refreshRemoteImage,
	 * which runs before the touch listener is installed.
	 */
	private lateinit var bitmap: Bitmap
	/**
	 * Zero-based bank index, or -1 while nothing is chosen. The stored bank number is
	 * selectedPosition + 1.
	 */
	private var selectedPosition = -1

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_j_bank, container, false) as ViewGroup
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		mainActivity = activity as JAddDeviceActivity
		stageIndex = mainActivity.currentStageIndex

		// Any failure while looking up pages or setting the title is only printed, and the
		// layout's own title text stays.
		try {
			val pages = DeviceHelper.pagesFor(getCurrentHardwareInfo(mainActivity).modelNumber)
			// Turns the model's page count into a word for the title, for example 4 pages gives
			// "four". Counts outside 1 to 10, including 0, fall back to "six".
			val number = when (pages.size) {
				1 -> "one"
				2 -> "two"
				3 -> "three"
				4 -> "four"
				5 -> "five"
				6 -> "six"
				7 -> "seven"
				8 -> "eight"
				9 -> "nine"
				10 -> "ten"
				else -> "six"
			}
			val titleView = requireView().findViewById<View>(ViewIds.tvTitle) as TextView
			titleView.text = getString(R.string.select_bank_message, number)
		} catch (e: Exception) {
			e.printStackTrace()
		}

		refreshRemoteImage()

		// Every event is consumed, because the listener ends with true; ACTION_CANCEL and other
		// actions do nothing.
		requireView().findViewById<View>(ViewIds.ivClickRemote).setOnTouchListener { _, event ->
			when (event.action) {
				// Down and move only preview the bank under the finger. A color that matches no
				// bank restores the plain remote image, and nothing is saved here.
				MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
					try {
						// Inverting the image matrix turns view coordinates into drawable
						// coordinates, so scaling and offset of the ImageView are undone.
						val inverse = Matrix()
						val imageView = requireView().findViewById<View>(ViewIds.ivClickRemote) as ImageView
						imageView.imageMatrix.invert(inverse)
						val mapped = floatArrayOf(event.x, event.y)
						inverse.mapPoints(mapped)
						println("x ${event.x} y ${event.y}")
						val densityDpi = resources.displayMetrics.density
						println("densityDpi $densityDpi")
						// Scales drawable coordinates to bitmap pixels: divide by the screen
						// density, then multiply by bitmap density / 160. For example, x 300 on a
						// 2.0 screen with a 160 dpi bitmap samples pixel 150.
						val bitmapDensity = bitmap.density / 160.0
						val xCoord = (mapped[0].toInt() / densityDpi * bitmapDensity).toInt()
						val yCoord = (mapped[1].toInt() / densityDpi * bitmapDensity).toInt()
						println("bitmapDensity $bitmapDensity")
						println("xCoord $xCoord bitmap width ${bitmap.width}")
						println("yCoord $yCoord bitmap height ${bitmap.height}")
						// Touches mapped outside the bitmap are ignored, so getPixel is never
						// called out of range.
						if (xCoord in 0 until bitmap.width && yCoord in 0 until bitmap.height) {
							val colorPixel = bitmap.getPixel(xCoord, yCoord)
							val r = Color.red(colorPixel)
							val b = Color.blue(colorPixel)
							val g = Color.green(colorPixel)
							println("....${r}..blue${b}...${g}color$colorPixel")
							// findPageIndex returns a one-based page, and values of 0 or below
							// mean the color is not a bank.
							val page = DeviceHelper.findPageIndex(r, g, b)
							if (page > 0) {
								selectedPosition = page - 1
								// Pages past the model's page count are refused; for example, on a
								// 4-page model page 5 gives selectedPosition 4, which is not below
								// 4.
								if (selectedPosition >= DeviceHelper.pagesFor(
										getCurrentHardwareInfo(mainActivity).modelNumber).size) {
									Toast.makeText(mainActivity, "remote not support this location", Toast.LENGTH_SHORT).show()
								} else {
									showImageForPosition(page)
								}
							} else {
								refreshRemoteImage()
							}
						}
					} catch (e: Exception) {
						// failures while sampling the touched pixel are ignored
					}
				}
				// Lifting the finger commits the bank under it, using the same coordinate mapping
				// as the preview branch.
				MotionEvent.ACTION_UP -> {
					try {
						val inverse = Matrix()
						val imageView = requireView().findViewById<View>(ViewIds.ivClickRemote) as ImageView
						imageView.imageMatrix.invert(inverse)
						val mapped = floatArrayOf(event.x, event.y)
						inverse.mapPoints(mapped)
						println("x ${event.x} y ${event.y}")
						val densityDpi = resources.displayMetrics.density
						println("densityDpi $densityDpi")
						val bitmapDensity = bitmap.density / 160.0
						val xCoord = (mapped[0].toInt() / densityDpi * bitmapDensity).toInt()
						val yCoord = (mapped[1].toInt() / densityDpi * bitmapDensity).toInt()
						println("bitmapDensity $bitmapDensity")
						println("xCoord $xCoord bitmap width ${bitmap.width}")
						println("yCoord $yCoord bitmap height ${bitmap.height}")
						if (xCoord in 0 until bitmap.width && yCoord in 0 until bitmap.height) {
							val colorPixel = bitmap.getPixel(xCoord, yCoord)
							val r = Color.red(colorPixel)
							val b = Color.blue(colorPixel)
							val g = Color.green(colorPixel)
							println("....${r}..blue${b}...${g}color$colorPixel")
							val page = DeviceHelper.findPageIndex(r, g, b)
							if (page > 0) {
								selectedPosition = page - 1
								if (selectedPosition >= DeviceHelper.pagesFor(
										getCurrentHardwareInfo(mainActivity).modelNumber).size) {
									Toast.makeText(mainActivity, "remote not support this location", Toast.LENGTH_SHORT).show()
									return@setOnTouchListener true
								}
								showImageForPosition(page)
								// In mode 102 the database is checked for a device with this
								// hardware's MAC address and this page as its code. A match asks
								// before overwriting.
								if (mainActivity.mode == 102) {
									val db = AppDatabase.getDatabase(mainActivity)!!
									val existing = db.deviceDao.findByDeviceAndCode(
										getCurrentHardwareInfo(mainActivity).macAddress, "" + page)
									if (existing != null) {
										confirmOverwrite()
										return@setOnTouchListener true
									}
								}
								// Saves at once when the mode is neither 101 nor 102, or when
								// allDevices has no entry keyed by this page; otherwise it asks
								// first.
								if ((mainActivity.mode != 102 && mainActivity.mode != 101) ||
									!mainActivity.allDevices.containsKey(page.toString())) {
									saveSelectedBank()
									return@setOnTouchListener true
								}
								confirmOverwrite()
								return@setOnTouchListener true
							}
						}
					} catch (e: Exception) {
						// failures while sampling the touched pixel are ignored
					}
				}
			}
			// Returning true keeps the gesture with this view, so move and up events keep arriving
			// after the down event.
			true
		}

		// When the current device already has a bank, show the image for it.
		if (mainActivity.currentDevice != null &&
			mainActivity.currentDevice!!.bankNumber != "0" &&
			mainActivity.currentDevice!!.bankNumber != "") {
			// Restores the image of a bank already stored on the device; "0" and "" count as no
			// bank. A non-numeric value throws and is only printed.
			try {
				showImageForModel(mainActivity.currentDevice!!.bankNumber)
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Sets the model's remote image on [ViewIds.ivRemote] and its click map on
	 * [ViewIds.ivClickRemote], and keeps the click map's bitmap in [bitmap].
	 */
	private fun refreshRemoteImage() {
		// Picks the remote image and its click map from the model number. Unknown models use the
		// default pair, and several models share one click map.
		val (backgroundRes, touchmapRes) = when (getCurrentHardwareInfo(mainActivity).modelNumber) {
			"Philips SRP8821S_27", "Philips SRP8221S_27" ->
				R.drawable.ge_remote_8_g_half to R.drawable.ge_remote_8_g_half_click
			"Philips SRP4221B_27" ->
				R.drawable.ge_remote_4_b_half to R.drawable.ge_remote_4_b_half_click
			"Philips SRP2017B" ->
				R.drawable.ge_remote_6_g_half to R.drawable.ge_remote_6_b_half_click
			"GE 42192" ->
				R.drawable.ge_remote_6_b_half to R.drawable.ge_remote_6_b_half_click
			"GE 60339", "Philips SRP9020B_27" ->
				R.drawable.ge_remote_4_bb_half to R.drawable.ge_remote_4_b_half_click
			else ->
				R.drawable.ge_remote_6_g_half to R.drawable.ge_remote_6_b_half_click
		}
		requireView().findViewById<ImageView>(ViewIds.ivRemote).setImageResource(backgroundRes)
		val clickRemote = requireView().findViewById<ImageView>(ViewIds.ivClickRemote)
		clickRemote.setImageResource(touchmapRes)
		// Pixels are sampled from this bitmap, so the click map's drawable must be a
		// BitmapDrawable or this cast throws.
		bitmap = (clickRemote.drawable as BitmapDrawable).bitmap
	}

	/**
	 * position is the one-based page that DeviceHelper.getButtonImage expects.
	 */
	private fun showImageForPosition(position: Int) {
		requireView().findViewById<ImageView>(ViewIds.ivRemote)
			.setImageResource(DeviceHelper
				.getButtonImage(getCurrentHardwareInfo(mainActivity).modelNumber, position))
	}

	/**
	 * bankNumberString must parse as an Int; otherwise toInt throws to the caller.
	 */
	private fun showImageForModel(bankNumberString: String) {
		requireView().findViewById<ImageView>(ViewIds.ivRemote)
			.setImageResource(DeviceHelper
				.getButtonImage(getCurrentHardwareInfo(mainActivity).modelNumber, bankNumberString.toInt()))
	}

	/**
	 * Reached from a finger lift, the overwrite dialog's Yes button and the Next menu item. It
	 * needs a selection, and it writes the one-based bank to the device and to every code's
	 * virtualDeviceId before advancing.
	 */
	fun saveSelectedBank() {
		if (selectedPosition == -1) {
			Toast.makeText(mainActivity, getString(R.string.alert_msg_selectVirtualDeviceFirst),
				Toast.LENGTH_SHORT).show()
			return
		}
		// Ignores calls that arrive after the flow has left the stage this fragment was built for.
		if (mainActivity.isDifferentStage(stageIndex)) return
		mainActivity.currentDevice!!.bankNumber = (selectedPosition + 1).toString()
		for (c in mainActivity.currentDeviceCodes) {
			c.virtualDeviceId = mainActivity.currentDevice!!.bankNumber
		}
		mainActivity.advanceStage()
	}

	/** Prompts the user before overwriting an existing button-page selection. */
	fun confirmOverwrite() {
		// Yes saves the selection, and No calls restartFlow on the activity instead of only
		// closing the dialog.
		val builder = AlertDialog.Builder(mainActivity)
		builder.setMessage("Are you sure to continue? if so, then all existing data from this button will be erased")
			.setPositiveButton(R.string.Yes) { _, _ -> saveSelectedBank() }
			.setNegativeButton(R.string.No) { _, _ -> mainActivity.restartFlow() }
		val alertDialog = builder.create()
		alertDialog.show()
		try {
			// Styling is applied after show, and any failure is printed while the dialog stays
			// usable.
			initAlertDialog(mainActivity, alertDialog)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.menu_add_device, menu)
		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// The Next action saves the selected bank, and all other items go to the default handling.
		if (item.itemId == R.id.action_next) {
			saveSelectedBank()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
