/*
 * Shows one Host's bio, name, designation and profile picture. newInstance packs the host into the
 * argument Bundle, onCreate reads it back, and onCreateView inflates the binding and then fills it
 * through bindData. The arguments must therefore be set before the fragment is created.
 */
package app.reader.people

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galridex.reader.models.Host
import com.galridex.reader.utility.ImagePicker
import com.galridex.reader.utility.IntentKeys
import databinding.FragmentHostBinding
import org.json.JSONObject
import resources.DrawableRes

class HostFragment : Fragment() {
    private var host: Host? = null
    private val extras = JSONObject()
    lateinit var binding: FragmentHostBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Reads with the same key that newInstance writes. With no argument bundle, host stays
            // null and every text falls back to an empty string.
            host = it.getParcelable(IntentKeys.instance.hostItemKey)
    }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentHostBinding.inflate(inflater, container, false)
        // Runs only after binding is assigned and after onCreate has already read host.
        bindData()
        return binding.root
    }
    private fun bindData() {
        binding.bio.text = host?.bio?:""
        binding.hostTitle.text  = host?.name?:""
        binding.hostContext.text =  host?.designation?:""
        // The stored path is passed through withBaseUrl before loading, and the avatar drawable is
        // supplied alongside it.
        ImagePicker.loadImage(binding.profilePic, ImagePicker.withBaseUrl(host?.profilePicPath), DrawableRes.avatar)
    }
    companion object {
        fun newInstance(host: Host?): HostFragment {
            val fragment = HostFragment()
            val b = Bundle()
            b.putParcelable(IntentKeys.instance.hostItemKey, host)
            fragment.arguments = b
            return fragment
        }
    }
}
