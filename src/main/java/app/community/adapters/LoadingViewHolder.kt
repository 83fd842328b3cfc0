package app.community.adapters

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemLoadingBinding

class LoadingViewHolder(
    private val context: Context,
    private val binding: ItemLoadingBinding
) : RecyclerView.ViewHolder(binding.root) {
    fun reset() {}
}
