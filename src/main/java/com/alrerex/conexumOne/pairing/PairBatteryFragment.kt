/*
 * Shows one pairing step as an image with a caption. newInstance puts the StartPairStep in the
 * arguments bundle, onCreate reads it back into startPairStep, and onCreateView fills the inflated
 * layout from its icon and name. The fragment lifecycle calls onCreate before onCreateView, so the
 * field is always set by the time the view is built.
 */
package com.alrerex.conexumOne.pairing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.model.StartPairStep

class PairBatteryFragment : Fragment() {
    private lateinit var startPairStep: StartPairStep

    /**
     * This is called on an existing instance but returns a new fragment. The step travels in
     * arguments so the system can rebuild the fragment with the same step.
     */
    fun newInstance(startPairStep: StartPairStep): PairBatteryFragment {
        val fragment = PairBatteryFragment()
        val args = Bundle()
        args.putSerializable("startPairStep",startPairStep)
        fragment.arguments = args
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startPairStep =
            arguments?.getSerializable("startPairStep") as StartPairStep
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_start_pair_battery, container, false) as ViewGroup
        view.findViewById<ImageView>(R.id.ivImg).setImageResource(startPairStep.icon)
        view.findViewById<TextView>(R.id.tvMessage).text = startPairStep.name
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
