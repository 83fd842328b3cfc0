/*
 * Opens the reaction sheet on long press only for messages with at least one reaction, and always
 * consumes the event so no click follows.
 */
package community.ui

import android.view.View
import com.galridex.reader.community.MessageModel

class MessageLongClickListener(
    private val model: MessageModel,
    private val fragment: MessageFragment
) : View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        model.reactions?.let { reactions ->
            if (reactions.isNotEmpty()) {
                fragment.openReactionSheet(model)
            }
        }
        return true
    }
}
