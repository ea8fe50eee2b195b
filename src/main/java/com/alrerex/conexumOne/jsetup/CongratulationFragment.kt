/*
 * Setup-flow screen that slides three images upward over two seconds once its activity is ready,
 * and lets Next advance the activity's stage. Each image's travel is a fraction of the display
 * height, so the motion scales with the screen. Any exception while measuring the display or
 * starting the animations is printed and skipped. The Next listener is set after the try block, so
 * it is still wired when that happens.
 */
package com.alrerex.conexumOne.jsetup

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.jasco.mytouchsmartrc.R
import com.jasco.mytouchsmartrc.R.id as ViewIds

class CongratulationFragment : Fragment() {

    private lateinit var mainActivity: JAddDeviceActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_j_congratulation, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivity = activity as JAddDeviceActivity
        try {
            val display = mainActivity.windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            // Display height in pixels. At 1920 the main image moves to about -1669.6 (1920 /
            // 1.15), the first sub-image to about -1010.5 and the second to -960.
            val h = size.y

            val accommodateImageAnimator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(ViewIds.ivAccommodate), "translationY", (0 - h / 1.15f))
            accommodateImageAnimator.duration = 2000
            // repeatMode only has an effect with a non-zero repeatCount, which stays at its
            // default here, so each animation plays once.
            accommodateImageAnimator.repeatMode = ValueAnimator.RESTART
            accommodateImageAnimator.start()

            val accommodateSubImage1Animator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(ViewIds.ivAccommodateSub1), "translationY", (0 - h / 1.9f))
            accommodateSubImage1Animator.duration = 2000
            accommodateSubImage1Animator.repeatMode = ValueAnimator.RESTART
            accommodateSubImage1Animator.start()

            val accommodateSubImage2Animator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(ViewIds.ivAccommodateSub2), "translationY", (0 - h / 2f))
            accommodateSubImage2Animator.duration = 2000
            accommodateSubImage2Animator.repeatMode = ValueAnimator.RESTART
            accommodateSubImage2Animator.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        requireView().findViewById<Button>(ViewIds.btnNext).setOnClickListener {
            mainActivity.advanceStage()
        }
    }
}
