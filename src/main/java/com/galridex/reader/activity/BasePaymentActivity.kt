package com.galridex.reader.activity

import com.galridex.reader.home.activities.BaseActivity

/**
 * The payment-gateway screens (PayuActivity, ...): app activities with the session at hand.
 */
open class BasePaymentActivity : BaseActivity()
