package app.data;

import android.text.TextUtils;

import app.action2.Data;

/**
 * Tells whether a loyalty card number belongs to a retailer: the retailer's details hold card
 * number ranges under "cardRanges" ([{"start": "6000100000", "end": "6000199999"}]), bounds
 * included, compared as digit strings of the card's length.
 */
public final class RetailerMatcher {

    private RetailerMatcher() {
    }

    public static boolean matches(String cardNumber, Data retailer) {
        if (TextUtils.isEmpty(cardNumber) || retailer == null) {
            return false;
        }
        String card = cardNumber.replaceAll("[^0-9]", "");
        for (Data range : retailer.getDataListAtPath("cardRanges")) {
            String start = range.getString("start");
            String end = range.getString("end");
            if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)
                    || start.length() != card.length() || end.length() != card.length()) {
                continue;
            }
            if (start.compareTo(card) <= 0 && end.compareTo(card) >= 0) {
                return true;
            }
        }
        return false;
    }
}
