package com.galridex.reader.activity

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.reader.entities.ShoppingCartOrderEntity

/** The one-step checkout of one item (extra ITEM, a ShoppingCartOrderEntity); shows its name and price. */
class SingleClickCheckoutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val item = intent.getSerializableExtra("ITEM") as ShoppingCartOrderEntity?
        val padding = (resources.displayMetrics.density * 16).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        for (line in listOf(item?.itemName, item?.subTotal)) {
            layout.addView(TextView(this).apply { text = line.orEmpty() })
        }
        setContentView(layout)
    }
}
