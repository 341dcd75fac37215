/*
 * Copies any cached now/next snapshot for the current categoryId into the repository; a missing
 * cache entry leaves it untouched.
 */
package tv.q.player.ui.guide

import tv.q.player.data.model.Channel

/**
 * Merges the cached now/next data of the selected category into the repository.
 */
internal class CategoryNowNextMerger(
    private val viewModel: GuideViewModel,
) {
    suspend fun merge(channels: List<Channel>) {
        val categoryId = viewModel.categoryId.value
        viewModel.repo.peekCategoryNowNext(categoryId)?.let { viewModel.repo.mergeNowNext(it) }
        if (channels.isEmpty()) return
    }
}
