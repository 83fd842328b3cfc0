/*
 * Orders messages newest first by parsed createdAt, because the operands are swapped; a message
 * without a date sorts after every dated one.
 */
package community.ui

import com.galridex.reader.community.MessageModel
import time.DateTimeParser

class MessageDateComparator : Comparator<MessageModel> {

    override fun compare(m1: MessageModel, m2: MessageModel): Int {
        val dateA = m2.createdAt?.let { DateTimeParser.parse(it) }
        val dateB = m1.createdAt?.let { DateTimeParser.parse(it) }
        return compareValues(dateA, dateB)
    }
}
