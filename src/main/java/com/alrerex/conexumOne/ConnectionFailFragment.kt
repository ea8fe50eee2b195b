/*
 * Shows one troubleshooting page of a failed connection, chosen by a step number. withPairStep
 * builds a new fragment that carries the step in its arguments. That fragment reads the step in
 * onCreate. In onActivityCreated it fills the title, image and message for the step. Step 1 runs
 * an animation, step 2 shows a Bluetooth icon, and step 3 or any other value shows the battery
 * instructions.
 */
package com.alrerex.conexumOne

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R

class ConnectionFailFragment : Fragment() {
    private var pairStep: Int? = null

    /**
     * Sets pairStep on the receiver, not on the returned fragment. The returned fragment learns
     * the step only from its arguments, in onCreate.
     */
    fun withPairStep(step: Int): ConnectionFailFragment {
        val myFragment = ConnectionFailFragment()
        pairStep = step
        val args = Bundle()
        args.putSerializable("startPairStep", step)
        myFragment.arguments = args
        return myFragment
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val solutionTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        // If the fragment has no arguments, pairStep is null and the title reads "Solution null".
        solutionTitle.text = "Solution $pairStep"
        if (pairStep != null && pairStep == 1) {
            val sol1Images = requireView().findViewById<ImageView>(R.id.ivImg)
            sol1Images.setImageResource(R.drawable.anim_ge_black_ok_f)
            // Reads back the drawable that setImageResource just loaded. The cast fails unless
            // that resource is an animation drawable.
            val animationDrawable = requireView().findViewById<ImageView>(R.id.ivImg).drawable as AnimationDrawable
            animationDrawable.start()
            val tip1 = requireView().findViewById<TextView>(R.id.tvMessage)
            tip1.text = "Press and hold down the OK button on the remote until you hear the " +
                "beep sound. Release the OK button. The red indicator light will flash. " +
                "Then, retry once again."
        } else if (pairStep != null && pairStep == 2) {
            val sol2Images = requireView().findViewById<ImageView>(R.id.ivImg)
            sol2Images.setImageResource(R.drawable.ic_bluetooth)
            val sol2Tip = requireView().findViewById<TextView>(R.id.tvMessage)
            sol2Tip.text = "Please restart the Bluetooth and try again.\n\n"
        } else if (pairStep != null && pairStep == 3) {
            val sol3Images = requireView().findViewById<ImageView>(R.id.ivImg)
            sol3Images.setImageResource(R.drawable.img_start_pair_battery)
            val sol3Tip = requireView().findViewById<TextView>(R.id.tvMessage)
            sol3Tip.text = "Please remove and reinstall batteries to begin the connection process.\n" +
                "Click Retry when installed."
        } else {
            val sol3Images = requireView().findViewById<ImageView>(R.id.ivImg)
            sol3Images.setImageResource(R.drawable.img_start_pair_battery)
            val sol3Tip = requireView().findViewById<TextView>(R.id.tvMessage)
            sol3Tip.text = "Please remove and reinstall batteries to begin the connection process.\n" +
                "Click Retry when installed."
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt gives 0 when the key is missing, and pairStep is null only when there are no
        // arguments at all.
        pairStep = arguments?.getInt("startPairStep")
    }

    override fun onCreateView(
        inflater: LayoutInflater,

        container: ViewGroup?,

        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_connection_fail, container, false) as ViewGroup
    }
}
