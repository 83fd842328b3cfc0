package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.models.LanguageOptionModel
import databinding.LanguageItemBinding
import app.chat2.QuizViewModel

/**
 * Each language row is bound through data binding to the item, its position, the shared view model
 * and the click listener. Rows are diffed by LanguageOptionDiffCallback.
 */
class LanguageOptionAdapter(
    private val clickListener: LanguageClickListener,
    private val viewModel: QuizViewModel
) : ListAdapter<LanguageOptionModel, LanguageOptionAdapter.LanguageOptionViewHolder>(LanguageOptionDiffCallback()) {

    /**
     * Binds a specific item to the ViewHolder at the given position.
     *
     * @param holder The ViewHolder to bind the item to.
     * @param position The position of the item in the adapter.
     */
    fun bindItem(holder: LanguageOptionViewHolder, position: Int) {
        // The `!!` throws if the list holds null at this position.
        val item = getItem(position)!!
        holder.bind(item, position, clickListener, viewModel)
    }

    /**
     * Called when the RecyclerView needs a new ViewHolder to represent an item.
     *
     * @param parent The parent ViewGroup into which the new view will be added after it is bound.
     * @param viewType The view type of the new view.
     * @return A new ViewHolder instance.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageOptionViewHolder {
        return LanguageOptionViewHolder.create(parent)
    }

    /**
     * Called to bind the data to the item at the given position.
     *
     * @param holder The ViewHolder to bind data to.
     * @param position The position of the item in the adapter.
     */
    override fun onBindViewHolder(holder: LanguageOptionViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * ViewHolder for displaying individual language options.
     */
    class LanguageOptionViewHolder private constructor(
        private val binding: LanguageItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
            item: LanguageOptionModel,
            pos: Int,
            clickListener: LanguageClickListener,
            viewModel: QuizViewModel
        ) {
            // Inside with(binding) the parameters shadow the binding's properties, so `this.` is
            // needed. A bare `item = item` would target the read-only parameter and not compile.
            with(binding) {
                this.item = item
                this.position = pos
                this.viewModel = viewModel
                this.clickListener = clickListener
                // Flushes the bindings now, so a recycled row does not show the old language until
                // the next frame.
                executePendingBindings()
            }
        }

        companion object {
            /**
             * Creates a new ViewHolder instance.
             *
             * @param parent The parent ViewGroup.
             * @return A new LanguageOptionViewHolder instance.
             */
            fun create(parent: ViewGroup): LanguageOptionViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                // False keeps the view detached, because RecyclerView adds it to parent itself.
                val binding = LanguageItemBinding.inflate(layoutInflater, parent, false)
                return LanguageOptionViewHolder(binding)
            }
        }
    }
}
