package app.card;

import java.util.ArrayList;
import java.util.List;

import app.action2.Data;

/**
 * The member's cards as the last card list answer gave them (all types, unsorted). Cleared when
 * the member requests start and after each login, so no cards of another member linger.
 */
public final class CardRepository {
    public static final CardRepository INSTANCE = new CardRepository();

    private final List<Data> cards = new ArrayList<>();

    private CardRepository() {
    }

    /** Replaces the stored cards with the "cards" list of cardData. */
    public static void storeCards(Data cardData) {
        synchronized (INSTANCE) {
            INSTANCE.cards.clear();
            INSTANCE.cards.addAll(cardData.getDataList("cards"));
        }
        // The card list also gives the enrolled ZipLine card (ZipLineCardData).
        app.zipline.ZipLineActionHolder.INSTANCE.getActions().storeCardData(cardData);
    }

    public synchronized void clear() {
        cards.clear();
    }
}
