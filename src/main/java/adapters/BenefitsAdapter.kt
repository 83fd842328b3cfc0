package adapters

import android.content.Context
import android.widget.ArrayAdapter

/** One row per membership benefit, as plain text. */
class BenefitsAdapter(context: Context, benefits: List<String>?) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, benefits.orEmpty())
