/*
 * Shows one page of a step-by-step scene guide. The page number comes from the fragment's
 * arguments. Each time the fragment resumes, updateGuideForStep picks either a still image or a
 * looping raw video, plus a caption. setMediaVisible keeps exactly one of the video and image
 * views visible. withGuideStep works like the connection-fail factory and uses the same
 * "startPairStep" key.
 */
package com.alrerex.conexumOne

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R

class GuideStepFragment : Fragment() {
    private var guideStep: Int? = null

    /**
     * INVISIBLE rather than GONE keeps both views' layout space, so switching between image and
     * video does not shift the layout.
     */
    private fun setMediaVisible(viewVis: Boolean) {
        val vvObj: View? = requireView().findViewById(R.id.vvGuide)
        vvObj!!.visibility = if (viewVis) View.VISIBLE else View.INVISIBLE
        val ivObj: View = requireView().findViewById(R.id.ivImg)
        ivObj.visibility = if (viewVis) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Sets guideStep on the receiver. The returned fragment gets its step only from the arguments
     * read in onCreate.
     */
    fun withGuideStep(step: Int): GuideStepFragment {
        val myFragment = GuideStepFragment()
        guideStep = step
        val args = Bundle()
        args.putSerializable("startPairStep", step)
        myFragment.arguments = args
        return myFragment
    }

    fun playVideoResource(resId: Int) {
        // Builds an android.resource URI from the package name and the raw resource id.
        val resourcePath = "android.resource://" + requireActivity().packageName + "/" + resId
        requireView().findViewById<VideoView>(R.id.vvGuide).setVideoPath(resourcePath)
        // Playback starts later, once the video has been prepared, and then loops. It does not
        // start during this call.
        requireView().findViewById<VideoView>(R.id.vvGuide).setOnPreparedListener { mp ->
            mp.isLooping = true
            requireView().findViewById<VideoView>(R.id.vvGuide).start()
        }
    }

    fun updateGuideForStep() {
        val ivImg: ImageView = requireView().findViewById(R.id.ivImg)
        val tvMessage: TextView = requireView().findViewById(R.id.tvMessage)
        // Only steps 0 to 5 are handled. Null or any other value leaves the image, video and
        // caption as the layout inflated them.
        when (guideStep) {
            0        -> {
                setMediaVisible(false)
                ivImg.setImageResource(R.drawable.add_image)
                tvMessage.text = "Click add scene to start"
            }

            1        -> {
                setMediaVisible(true)
                playVideoResource(R.raw.add_button)
                tvMessage.text = "select device and add action"
            }

            2        -> {
                setMediaVisible(true)
                playVideoResource(R.raw.delete_button)
                tvMessage.text = "swipe up or down to delete action"
            }

            3        -> {
                setMediaVisible(true)
                playVideoResource(R.raw.add_delay)
                tvMessage.text = "click + to add delay"
            }

            4        -> {
                setMediaVisible(true)
                playVideoResource(R.raw.sw_button)
                tvMessage.text = "press and hold to change action order"
            }

            5        -> {
                setMediaVisible(false)
                ivImg.setImageResource(R.drawable.save_config)
                tvMessage.text = "click save to finish"
            }
        }
        // Tapping the caption starts the video view, even on steps 0 and 5, where the video is
        // hidden.
        tvMessage.setOnClickListener {
            requireView().findViewById<VideoView>(R.id.vvGuide).start()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the key is missing, getInt gives 0, so the guide opens at step 0.
        guideStep = arguments?.getInt("startPairStep")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,

        savedInstanceState: Bundle?

    ): View? { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_guide_step, container, false) as ViewGroup
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        // Runs on every resume, so the media and caption are set again and the video is
        // re-prepared after the fragment returns to the foreground.
        updateGuideForStep()
        super.onResume()
    }
}
