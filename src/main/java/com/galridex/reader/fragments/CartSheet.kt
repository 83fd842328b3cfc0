/*
 * Acts as the app's single cart sheet through a lazily created shared instance, while the items
 * themselves live in the session's stored cart, which every read goes back to. Adding, updating,
 * removing or emptying changes that store first and then redraws the rows, but only while the
 * sheet has a view; otherwise the change is only stored and appears the next time the sheet opens.
 * Books are copied into order items field by field before they are stored. Checkout ignores an
 * empty cart, closes the sheet, and opens billing for a logged-in user or login otherwise.
 */
package com.galridex.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.BillingDetailsActivity
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.onboarding.activities.LoginActivity
import com.galridex.reader.utility.AppPreferences
import com.galridex.reader.utility.SessionUtility
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import resources.StringRes

/**
 * The shopping cart, one shared sheet: the items are kept in the session's stored cart list, so
 * they outlive the sheet. It lists them with their prices, lets one be removed, and its checkout
 * button opens billing (or login first).
 */
class CartSheet : BottomSheetDialogFragment() {

    companion object {
        @JvmStatic
        val instance: CartSheet by lazy { CartSheet() }
    }

    private val session: SessionUtility
        get() = SessionUtility.getInstance(ApplicationLevel.getInstance())

    val cartItems: ArrayList<ShoppingCartOrderEntity>
        get() = session.shoppingCartList

    private var itemsLayout: LinearLayout? = null

    fun isCartEmpty(): Boolean = cartItems.isEmpty()

    fun addItem(book: BookEntity) {
        session.addToShoppingCart(toOrderItem(book))
        showItems()
    }

    /** Replaces the stored item with the same id by the book's current price and plan. */
    fun updateItem(book: BookEntity) {
        session.updateShoppingCartItem(toOrderItem(book))
        showItems()
    }

    /** Empties the cart. */
    fun reset() {
        session.saveShoppingCart(ArrayList())
        showItems()
    }

    private fun toOrderItem(book: BookEntity): ShoppingCartOrderEntity {
        val item = ShoppingCartOrderEntity()
        item.setItemId(book.bookId)
        item.setItemName(book.title)
        item.setTitle(book.title)
        item.setItemType(book.productType)
        item.setCourseType(book.courseType)
        item.setCategory(book.category)
        item.setThumbnailUrl(book.thumbnailUrl)
        item.setSubTotal(book.price)
        item.setMrp(book.mrp)
        item.setDiscount(book.discount)
        item.setHasPhysicalGoods(book.isHasPhysicalGoods)
        // The book's whole JSON is stored with the item besides the copied fields.
        item.setItemJsonObject(book.bookJsonObject)
        return item
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        itemsLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(itemsLayout)
        root.addView(MaterialButton(context).apply {
            text = getString(StringRes.checkout)
            setOnClickListener { proceedToCheckout() }
        })
        showItems()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference makes showItems skip drawing while there is no view to draw into.
        itemsLayout = null
    }

    private fun showItems() {
        val layout = itemsLayout ?: return
        layout.removeAllViews()
        val currency = AppPreferences.getCurrencySymbol(session.organisationCurrencyCode)
        var total = 0.0
        for (item in cartItems) {
            // Subtotals are text, and one that does not parse adds nothing: "199" and "abc" give a
            // total of 199.0, which is shown with its decimal.
            total += item.subTotal.toDoubleOrNull() ?: 0.0
            val row = LinearLayout(layout.context).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(TextView(layout.context).apply {
                text = "${item.itemName}  $currency${item.subTotal}"
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(MaterialButton(layout.context).apply {
                text = getString(StringRes.remove)
                setOnClickListener {
                    // Each row's button captures its own item, removes it from the store and
                    // redraws the rows from the stored list.
                    session.removeFromShoppingCart(item)
                    showItems()
                }
            })
            layout.addView(row)
        }
        layout.addView(TextView(layout.context).apply {
            text = "${getString(StringRes.total)}  $currency$total"
        })
    }

    private fun proceedToCheckout() {
        if (isCartEmpty()) return
        // Closed before the next screen opens, so the sheet does not stay over billing or login.
        dismiss()
        val context = requireActivity()
        if (session.isLoggedIn) {
            context.startActivity(Intent(context, BillingDetailsActivity::class.java))
        } else {
            // The IS_CART_READY extra reaches login as the string "true", not as a boolean.
            context.startActivity(Intent(context, LoginActivity::class.java).putExtra("IS_CART_READY", "true"))
        }
    }
}
