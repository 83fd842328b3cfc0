package community.ui

class PinnedBannerUpdater(
    private val fragment: MessageFragment
) {
    /**
     * Suspends only as far as updatePinnedCount does; the index is passed through unchanged.
     */
    suspend fun update(currentIndex: Int) {
        fragment.updatePinnedCount(currentIndex)
    }
}
