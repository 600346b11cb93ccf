/*
 * Selects the payment participants whose card-number ranges contain a given card number, and
 * returns one reshaped entry for each matching range.
 */
package app.rewards

import android.text.TextUtils
import app.action2.Data
import app.action2.DataList

class ParticipantFilter(paymentParticipantsList: List<Data>) : BaseRequest() {

    private var participantList = DataList(paymentParticipantsList.toMutableList())

    fun filterByCardNumber(cardNumber: String): DataList {
        val filteredParticipants = DataList()

        // A participant with several matching ranges yields several entries; an empty participant
        // list or no matches gives an empty DataList.
        for (participant in participantList.getItems()) {
            val participantRangeList = participant.getDataListAtPath("participant.ranges")

            for (range in participantRangeList) {
                val start = range.getString("start")
                val end = range.getString("end")

                // A range is skipped if either bound is empty or either bound's length differs
                // from the card number. Equal lengths make the string comparison follow digit
                // order. Both bounds are exclusive: with start "4000" and end "4999", "4500"
                // matches but "4000" does not.
                if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
                    if (start.length == cardNumber.length && end.length == cardNumber.length) {
                        if (start.compareTo(cardNumber) < 0 && end.compareTo(cardNumber) > 0) {

                            // The entry's participant object is rebuilt from its string form, and
                            // its "ranges" list is replaced by the single matching "range".
                            val participantCopy = Data(participant.getData("participant").toString())
                            participantCopy.remove("ranges")
                            participantCopy.putData("range", range)

                            val filteredParticipant = Data()
                            filteredParticipant.putData("participant", participantCopy)
                            filteredParticipants.add(filteredParticipant)
                        }
                    }
                }
            }
        }
        return filteredParticipants
    }
}
