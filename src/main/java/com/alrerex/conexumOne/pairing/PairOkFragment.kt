/*
 * Shows a pairing step with an animated success image. The step arrives through arguments, and
 * onCreate reads it back. onCreateView only inflates the layout, and onActivityCreated fills it
 * once the view exists.
 */
package com.alrerex.conexumOne.pairing

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds
import com.alrerex.conexumOne.model.StartPairStep

class PairOkFragment : Fragment(){
    private lateinit var startPairStep: StartPairStep

    fun newInstance(startPairStep: StartPairStep): PairOkFragment {
        val fragment = PairOkFragment()
        val args = Bundle()
        args.putSerializable("startPairStep",startPairStep)
        fragment.arguments = args
        return fragment
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The image is set after inflation because the drawable has to be loaded into the
        // ImageView before it can be cast and started.
        requireView().findViewById<ImageView>(ViewIds.ivImg).setImageResource(R.drawable.anim_ge_black_ok_f)

        // This cast succeeds only if that drawable resource is an AnimationDrawable. start then
        // plays it in place on the view.
        val anim = requireView().findViewById<ImageView>(ViewIds.ivImg).drawable as AnimationDrawable
        anim.start()
        requireView().findViewById<TextView>(ViewIds.tvMessage).text = startPairStep.name
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startPairStep =
            arguments?.getSerializable("startPairStep") as StartPairStep
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_start_pair_ok, container, false) as ViewGroup
    }

}
