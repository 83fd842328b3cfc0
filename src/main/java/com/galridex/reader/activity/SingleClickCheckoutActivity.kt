package com.galridex.reader.activity

/**
 * The one-step checkout of one item (extra ITEM, a ShoppingCartOrderEntity) while the school's
 * checkoutV2 is off: OrderDetailsActivity's screen, which shows the item with its total and creates
 * its order.
 */
class SingleClickCheckoutActivity : OrderDetailsActivity()
