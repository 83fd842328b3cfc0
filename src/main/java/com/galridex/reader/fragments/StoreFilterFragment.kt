package com.galridex.reader.fragments

/**
 * The store list shown when the organisation's store theme is "filterview" or it has store
 * filters; it lists the same items as [StoreContentFragment].
 */
class StoreFilterFragment : StoreContentFragment()
