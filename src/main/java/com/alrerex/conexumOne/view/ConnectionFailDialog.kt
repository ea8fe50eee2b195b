/*
 * Shows a non-cancelable dialog with three swipeable pages and OK/No buttons, and reports the
 * choice to a ConnectionFailDialogCaller. newInstance puts the caller in the arguments, and
 * onCreate reads it back. Each button dismisses first and then notifies the caller. onCreateView
 * wires a StepPagerAdapter on the child fragment manager to tab dots, and onStart widens the
 * window to 90% of the display.
 */
package com.alrerex.conexumOne.view

import android.graphics.Point
import android.os.Bundle
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.ConnectionFailFragment

class ConnectionFailDialog : DialogFragment() {

    private var viewPager: ViewPager? = null
    private var dialogWidth: Int = 0
    private var okButton: Button? = null
    private var noButton: Button? = null
    private var tabDots: TabLayout? = null

    /**
     * This sets caller on the instance it is called on and also on the bundle of the new fragment.
     * The new fragment recovers it in onCreate.
     */
    fun newInstance(caller: ConnectionFailDialogCaller): ConnectionFailDialog {
        this.caller = caller
        val fragment = ConnectionFailDialog()
        val bundle = Bundle()
        bundle.putParcelable("caller",caller)
        fragment.arguments = bundle
        return fragment
    }

    /**
     * Builds each page on demand as a ConnectionFailFragment for the step code at that index.
     * FragmentStatePagerAdapter may destroy and recreate pages, saving their state.
     */
    class StepPagerAdapter(
        fm: FragmentManager,
        private val steps: ArrayList<Int>
    ) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return steps.size
        }

        override fun getItem(i: Int): Fragment {
            return ConnectionFailFragment().withPairStep( steps[i])
        }

        /**
         * POSITION_NONE makes each notifyDataSetChanged drop and rebuild every page instead of
         * reusing the existing ones.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE // run fragment again
        }
    }



    fun show(fragmentManager: FragmentManager) {
        val ft: FragmentTransaction = fragmentManager.beginTransaction()
        ft.add(this, "tag")
        ft.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the arguments carry no caller, caller stays null, and the buttons then only dismiss
        // the dialog.
        if(arguments?.getParcelable<ConnectionFailDialogCaller>("caller") != null){
            caller = arguments!!.getParcelable<Parcelable>("caller") as ConnectionFailDialogCaller
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // This must run before the content view is set, which happens after onCreateView returns.
        // It removes the title area.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.dialog_connection_fail, container, false)

        viewPager = view.findViewById(R.id.viewPager)
        tabDots = view.findViewById(R.id.tabDots)
        okButton = view.findViewById(R.id.btnOk)
        noButton = view.findViewById(R.id.btnNo)

        okButton?.setOnClickListener {
            dismiss()
            caller?.onOkClicked()
        }

        noButton?.setOnClickListener {
            dismiss()
            caller?.onNoClicked()
        }

        // This blocks back-press and outside taps, so the two buttons are the only way to close
        // the dialog.
        isCancelable = false

        //Se crea pager adapter
        val adapter =
            StepPagerAdapter(
                childFragmentManager,
                arrayListOf(
                    0x01,
                    0x02,
                    0x03
                )
            )
        viewPager!!.adapter = adapter
        // A limit of 10 is above the three pages, so all pages stay created at once.
        viewPager!!.offscreenPageLimit = 10
        // Passing true makes the dots follow later adapter changes.
        tabDots?.setupWithViewPager(viewPager, true)

        return view
    }

    private var caller: ConnectionFailDialogCaller? = null

    override fun onStart() {
        super.onStart()

        val dialog = this.dialog
        if (dialog != null) {
            val window: Window? = dialog.window
            if (window != null) {
                val metrics = DisplayMetrics()

                activity?.let {
                    val wm = activity?.windowManager
                    wm?.let {
                        wm.defaultDisplay.getMetrics(metrics)
                        val params = window.attributes
                        val size = Point()
                        val display: Display? = wm.defaultDisplay
                        display?.getSize(size)
                        // For example, a display 1080 pixels wide gives a dialog 972 pixels wide,
                        // and the height follows the content.
                        dialogWidth = (size.x * 0.9).toInt()
                        params.width = dialogWidth
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT
                        window.attributes = params
                    }
                }
            }
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
