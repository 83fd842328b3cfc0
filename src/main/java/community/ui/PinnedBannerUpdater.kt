package community.ui

class PinnedBannerUpdater(
    private val fragment: MessageFragment
) {
    /**
     * Suspends only as far as updatePinnedBanner does; the index is passed through unchanged.
     */
    suspend fun update(currentIndex: Int) {
        fragment.updatePinnedBanner(currentIndex)
    }
}
