/*
 * Turns a list of user sessions into ranked leaderboard tiles and pages them six per page.
 * setLeaderBoardType must be called before setLeaderBoardItems, because the type is read while the
 * tiles are built. Changing the type later does not reformat tiles that already exist.
 */
package app.chat2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.galridex.reader.fragments.LeaderBoardTileData
import com.galridex.reader.models.UserSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class LeaderBoardViewModel(application: Application) : AndroidViewModel(application) {

    private val leaderBoardItems = MutableStateFlow<List<LeaderBoardTileData>>(emptyList())
    private val leaderBoardType = MutableLiveData<String>()
    private val currentPage = MutableStateFlow(0)

    fun getLeaderBoardItemsFlow(): StateFlow<List<LeaderBoardTileData>> = leaderBoardItems.asStateFlow()
    // Six tiles per page; a partially filled last page still counts.
    fun getPageCount(): Int = ((leaderBoardItems.value.size / 6) + if (leaderBoardItems.value.size % 6 > 0) 1 else 0)
    fun getCurrentPageFlow(): StateFlow<Int> = currentPage.asStateFlow()

    /**
     * Truncates rather than rounds, using US symbols: 12.349 gives "12.34s" and 5.0 gives "5s".
     */
    private fun formatTime(time: Double): String {

        val symbol = DecimalFormatSymbols(Locale.US)
        val format = DecimalFormat("##.##", symbol)
        format.roundingMode = RoundingMode.DOWN

        return format.format(time) + "s"
    }

    /**
     * Pages outside 0 to pageCount − 1 are ignored. With no items the page count is 0, so no page
     * is accepted.
     */
    fun setCurrentPage(page: Int) {

        if (page >= 0 && page < getPageCount()) {
            currentPage.value = page
        }
    }

    fun setLeaderBoardType(type: String) {

        leaderBoardType.value = type
    }

    fun setLeaderBoardItems(leaderBoardItems: List<UserSession>) {

        // Rank is position plus one, so the sessions must arrive already sorted. Live-class boards
        // show correct/attempts with the average time; other boards show only timeTaken, treating
        // null as 0.
        val tiles = leaderBoardItems.mapIndexed { index, userSession ->
           LeaderBoardTileData(
                   userName = userSession.name.orEmpty(),
                   userIcon = userSession.imageUrl,
                   rank = index + 1,
                   durationOfTest = if (leaderBoardType.value == "LIVE_CLASS_LEADERBOARD") "${userSession.totalCorrectAnswers}/${userSession.totalAttempts} in ${
                       formatTime(
                           userSession.averageTimeTaken
                       )
                   }" else "in ${formatTime(userSession.timeTaken ?: 0.0)}"
            )
        }

        this.leaderBoardItems.value = tiles
    }
}
