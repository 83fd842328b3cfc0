/*
 * Shows one testimonial card, styled by whether it appears in a course context. newInstance writes
 * the testimonial and the IS_FROM_COURSE flag into the arguments, onCreate restores both, and
 * bindData applies them once onCreateView has inflated the binding.
 */
package app.reader.people

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galridex.reader.models.Testimonial
import com.galridex.reader.utility.ImagePicker
import com.galridex.reader.utility.IntentKeys
import databinding.FragmentTestimonialBinding
import org.json.JSONObject
import resources.ColorRes
import resources.DrawableRes

class TestimonialFragment: Fragment() {
    private var testimonial: Testimonial? = null
    private var isFromCourse: Boolean = false
    private val extras = JSONObject()
    lateinit var binding: FragmentTestimonialBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getBoolean returns false when the key is absent, so a fragment built without
            // newInstance gets the non-course styling.
            isFromCourse = it.getBoolean("IS_FROM_COURSE")
            testimonial = it.getParcelable(IntentKeys.instance.testimonialItemKey)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentTestimonialBinding.inflate(inflater, container, false)
        bindData()
        return binding.root
    }
    private fun bindData() {
        // Course cards show the star row on a neutral background. Other cards are white, and their
        // stars are GONE, so the row takes no layout space.
        if(isFromCourse){
            binding.stars.visibility = View.VISIBLE
            binding.card.setCardBackgroundColor(resources.getColor(ColorRes.colorNeutral95))
        }else{
            binding.card.setCardBackgroundColor(resources.getColor(ColorRes.white))
            binding.stars.visibility = View.GONE
        }

        // A null testimonial or null field shows empty text rather than keeping whatever text the
        // layout held.
        binding.testimonial.text = testimonial?.testimonial?:""
        binding.personName.text  = testimonial?.name?:""
        binding.personContext.text =  testimonial?.designation?:""
        ImagePicker.loadImage(binding.profilePic, ImagePicker.withBaseUrl(testimonial?.profilePicPath), DrawableRes.avatar)
    }
    companion object {
        fun newInstance(testimonial: Testimonial?, isFromCourse: Boolean): TestimonialFragment {
            val fragment = TestimonialFragment()
            val b = Bundle()
            b.putParcelable(IntentKeys.instance.testimonialItemKey, testimonial)
            // This literal key must match the one read in onCreate, or the flag silently reads as
            // false.
            b.putBoolean("IS_FROM_COURSE", isFromCourse)
            fragment.arguments = b
            return fragment
        }
    }
}
