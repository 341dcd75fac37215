/*
 * Refreshes now/next data for the guide's current category. Any peeked result is merged first,
 * then the repository is asked to ensure the category.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

internal class NowNextRefresher(private val viewModel: PlayerViewModel) {
    suspend fun refresh(list: List<Channel>) {
        val categoryId = viewModel.guideCategory.value
        val peek = viewModel.repo.peekCategoryNowNext(categoryId)
        if (peek != null) {
            viewModel.repo.mergeNowNext(peek)
        }
        // An empty channel list skips this step.
        if (list.isNotEmpty()) {
            viewModel.repo.ensureNowNextCategory(categoryId, list)
        }
    }
}
