package app.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaridor.ccmd.AppHost;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.action2.Data;
import app.action2.DataStore;
import app.member.ApiLoads;

/**
 * Rewards, offers, retailers and loyalty cards, payment cards and ZipLine mobile payment from the
 * app's start: a member logs in, opens the area's page from HomeRewards and uses its elements.
 */
public class RewardsJobsTest extends ApiLoads {
    private AppHost app;

    @Before
    public void start() throws Exception {
        app = AppHost.logIn("alex.rivera@example.com", "Passw0rd1");
    }

    /** Opens the area's page with its button on HomeRewards, going back there first. */
    private void open(String page) {
        for (int back = 0; back < 3 && app.findByTag("HomeTitle") == null; back++) {
            app.ccmdActivity().onBackPressed();
            app.settle();
        }
        app.tap(page + "Button");
    }

    /** The texts of the shown views tagged with this element name (one per row of a bound list). */
    private List<String> shown(String tag) {
        List<String> out = new ArrayList<>();
        collect(app.activity().getWindow().getDecorView(), tag, out);
        return out;
    }

    private static void collect(View view, String tag, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (tag.equals(view.getTag())) {
            View text = view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : view;
            out.add(((TextView) text).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), tag, out);
            }
        }
    }

    /**
     * Rewards: redeeming a catalog reward lowers the balance (the handler reloads it after the
     * transaction detail arrives) and the history shows the redemption; a good reward code raises
     * the balance shown, and an expired one is refused with the server's text.
     */
    @Test
    public void redeemLowersBalanceAndAddsTransaction() {
        open("RewardsCatalog");
        app.waitFor(() -> shown("RewardsRowName").contains("Free coffee") && shown("RewardsBalance").equals(List.of("2100")));

        app.click(app.findByTag("RedeemCoffeeButton"));
        app.waitFor(() -> shown("RewardsBalance").equals(List.of("1800")));
        assertEquals("Free coffee", DataStore.getInstance().getValue("TransactionDetailData.attribution"));
        app.click(app.findByTag("RewardsHistoryButton"));
        app.waitFor(() -> !shown("RewardsHistoryName").isEmpty());
        assertEquals("Free coffee", shown("RewardsHistoryName").get(0));
        app.click(app.findByTag("MyRewardsButton"));
        app.waitFor(() -> "Free coffee".equals(stored("CatalogRewardsData.rewards[0].name")));

        app.type("RewardCodeInput", "WELCOME500").click(app.findByTag("RewardCodeButton"));
        app.waitFor(() -> shown("RewardsBalance").equals(List.of("2300")));
        app.type("RewardCodeInput", "SPRING100").click(app.findByTag("RewardCodeButton"));
        app.waitFor(() -> app.texts().contains("This code is not valid"));
    }

    /**
     * Rewards: the sweepstake form, its terms accepted, enters the member and shows the entry's id.
     */
    @Test
    public void sweepstakeIsEntered() {
        open("RewardsCatalog");
        app.click(app.findByTag("SweepstakeButton"));
        app.type("FirstNameInput", "Alex").type("LastNameInput", "Rivera").click(app.findByTag("TermsOptInImage"));
        app.click(app.findByTag("SweepstakeSubmitButton"));
        app.waitFor(() -> shown("SweepstakeEntryId").size() == 1 && shown("SweepstakeEntryId").get(0).startsWith("SW"));
    }

    /**
     * Rewards: a history row's detail, a reward code checked before it is used, the balance by
     * program.
     */
    @Test
    public void catalogLookups() {
        open("RewardsCatalog");
        app.click(app.findByTag("RewardsHistoryButton"));
        app.waitFor(() -> shown("RewardsHistoryName").contains("Fuel purchase"));
        app.click(app.findByText("Fuel purchase"));
        app.waitFor(() -> "Fuel purchase".equals(stored("TransactionDetailData.attribution")));

        app.type("RewardCodeInput", "WELCOME500").click(app.findByTag("RewardCodeCheckButton"));
        app.waitFor(() -> "true".equals(stored("RewardCodeValidationData.ValidCode")));
        app.click(app.findByTag("BalanceDetailsButton"));
        app.waitFor(() -> "Station Rewards".equals(stored("MemberBalanceDetailsData.rewardDetails.rewardsByParticipant[0].participantName")));
    }

    /**
     * Offers: the offers page lists categories and offers; tapping an offer opts the member in, and
     * its details, offered once an offer is chosen, load; only that offer's opt-in marks them.
     */
    @Test
    public void tappedOfferIsOptedIn() {
        open("RewardsOffers");
        app.waitFor(() -> shown("OfferName").contains("Coffee for less") && shown("OfferCategoryName").contains("Fuel"));
        assertNull(app.findByTag("OfferDetailsButton"));

        app.click(app.findByText("Coffee for less"));
        app.waitFor(() -> shown("OfferOptInStatus").equals(List.of("OPTIN")));
        assertEquals("OF101", DataStore.getInstance().getValue("OfferOptInData.offerId"));
        app.click(app.findByTag("OfferDetailsButton"));
        app.waitFor(() -> "OF101".equals(stored("OfferDetailsData.offerDetails.id")));

        // Opting into another offer leaves these details as they are; into this one, marks them.
        app.click(app.findByText("Shop three times, get 200 points"));
        app.waitFor(() -> "OF102".equals(DataStore.getInstance().getValue("OfferOptInData.offerId")));
        assertEquals("", stored("OfferDetailsData.offerDetails.frictionOfferStatus"));
        app.click(app.findByText("Coffee for less"));
        app.waitFor(() -> "optIn".equals(stored("OfferDetailsData.offerDetails.frictionOfferStatus")));
    }

    /**
     * Offers: activating an offer whose card requirement is unmet shows the requirement's popup
     * (SettingsData maps it); confirmed, the requirement status is updated, the popup closes and
     * the offer is activated.
     */
    @Test
    public void offerWithUnmetRequirementAsksForItFirst() {
        open("RewardsOffers");
        app.waitFor(() -> shown("OfferName").contains("Shop three times, get 200 points"));
        app.click(app.findByText("Shop three times, get 200 points"));
        app.click(app.findByTag("ActivateOfferButton"));
        assertTrue(app.texts().contains("Link a payment card to activate this offer"));

        // The tap opted in already: cleared, the activation's own opt-in shows. Offers stored as
        // plain data, not as a response, are passed over.
        DataStore.getInstance().put("OfferOptInData", null, "no");
        DataStore.getInstance().put("SavedOffers", new Data("{\"offers\":[{\"id\":\"OF101\"}]}"), "no");
        app.click(app.findByTag("OfferCardRequirementDone"));
        app.waitFor(() -> "OF102".equals(DataStore.getInstance().getValue("OfferOptInData.offerId")));
        assertEquals("Yes", DataStore.getInstance().getValue("RetailerOffersData.offers[selected].derivedData.allRequirementsMet"));
        assertFalse(app.texts().contains("Link a payment card to activate this offer"));
    }

    /**
     * Retailers and loyalty cards: a number no retailer issues is refused; a grocery card number
     * links and is listed, and the card tapped is unlinked.
     */
    @Test
    public void loyaltyCardLinksAndIsListed() {
        open("RewardsCards");
        app.type("CardNumberInput", "1234").click(app.findByTag("LinkLoyaltyCardButton"));
        app.waitFor(() -> app.texts().contains("No retailer accepts this card"));

        app.type("CardNumberInput", "2000123456").click(app.findByTag("LinkLoyaltyCardButton"));
        app.waitFor(() -> "20002".equals(DataStore.getInstance().getValue("LinkRetailerCardData.card.retailerId")));
        app.click(app.findByTag("MyCardsButton"));
        app.waitFor(() -> shown("RewardsLoyaltyCardNumber").contains("2000123456"));
        app.type("CardNumberInput", "").click(app.findByText("2000123456"));
        app.click(app.findByTag("UnlinkLoyaltyCardButton"));
        app.waitFor(() -> "SUCCESS".equals(stored("UnlinkRetailerCardData.responseCode")));
        app.click(app.findByTag("MyCardsButton"));
        app.waitFor(() -> !shown("RewardsLoyaltyCardNumber").contains("2000123456"));
    }

    /**
     * Retailers and loyalty cards: the program's cards, a retailer's details and the member's
     * retailer rules load, and a rule is changed; the fleet card is unlinked, and linked again only
     * with its number typed.
     */
    @Test
    public void retailerLookupsAndFleetCard() {
        open("RewardsCards");
        app.click(app.findByTag("LoyaltyCardsButton"));
        app.waitFor(() -> "6000000000000001".equals(stored("LoyaltyCardsData.retailerCards[0].cardNumber")));
        app.click(app.findByTag("RetailerDetailsButton"));
        app.waitFor(() -> "Corner Grocery".equals(stored("RetailerDetailsData.name")));
        app.click(app.findByTag("RetailerRulesButton"));
        app.waitFor(() -> "49004".equals(stored("RetailerRulesData.retailerRules.defaultRetailerUdk")));
        app.click(app.findByTag("AutoRedeemButton"));
        app.waitFor(() -> "true".equals(stored("RetailerRulesData.retailerRules.autoRedeem")));

        app.click(app.findByTag("UnlinkFleetCardButton"));
        app.waitFor(() -> "unlinked".equals(stored("UnlinkFRCardData.linkResult")));
        app.click(app.findByTag("LinkFleetCardButton"));
        app.waitFor(() -> app.texts().contains("Required Field Missing."));
    }

    /**
     * Retailers and loyalty cards: the card order form sends the shipping address and shows the
     * order's id; a second order is refused with the text the content gives its error code
     * (LOADAPPAPIERRORSUPPRESSION).
     */
    @Test
    public void cardOrderIsPlaced() {
        open("RewardsCards");
        app.click(app.findByTag("OrderCardButton"));
        app.type("FirstNameInput", "Alex").type("LastNameInput", "Rivera").type("ShippingStreet1Input", "1 Main St")
                .type("ShippingCityInput", "Houston").type("ShippingStateInput", "TX").type("ShippingZipcodeInput", "77002");
        app.click(app.findByTag("OrderCardSubmitButton"));
        app.waitFor(() -> shown("CardOrderId").size() == 1 && shown("CardOrderId").get(0).startsWith("O"));
        assertEquals("SUCCESS", DataStore.getInstance().getValue("FRCardOrderData.responseCode"));

        app.click(app.findByTag("OrderCardSubmitButton"));
        app.waitFor(() -> app.texts().contains("Your card is already on its way."));
    }

    /**
     * Payment cards: a number that does not come through the card token as a card number is
     * refused, and so is a mistyped card number; the test card's number names its issuer, and the
     * card is added, listed masked, and opted in to single swipe, the card tapped and all cards at
     * once; the global switch then turns it off, and the card tapped is removed.
     */
    @Test
    public void paymentCardIsAddedAndListed() {
        open("RewardsCards");
        app.type("ExpirationMonthInput", "12").type("ExpirationYearInput", "2030");
        app.type("CardNumberInput", "4111 1111").click(app.findByTag("AddPaymentCardButton"));
        app.waitFor(() -> app.texts().contains("The card number could not be read"));
        app.type("CardNumberInput", "4111111111111112").click(app.findByTag("AddPaymentCardButton"));
        app.waitFor(() -> app.texts().contains("The card number is not valid"));

        app.type("CardNumberInput", "4111111111111111");
        assertTrue(app.texts().toString(), app.texts().contains("Bank Card"));
        app.click(app.findByTag("AddPaymentCardButton"));
        app.waitFor(() -> DataStore.getInstance().getData("SubmitPaymentCardData") != null);
        app.click(app.findByTag("MyCardsButton"));
        app.waitFor(() -> shown("RewardsPaymentCardNumber").contains("XXXXXXXXXXXX1111"));
        app.click(app.findByText("XXXXXXXXXXXX1111"));
        app.waitFor(() -> "OptIn".equals(DataStore.getInstance().getValue("SingleSwipeData.retailerCards[0].enrollmentStatus.SingleSwipe")));
        app.click(app.findByTag("OptPaymentCardButton"));
        app.waitFor(() -> "OptIn".equals(DataStore.getInstance().getValue("OptPaymentCardData.retailerCards[0].enrollmentStatus.SingleSwipe")));
        // with every card on, the global switch of the page opened anew turns single swipe off
        open("RewardsCards");
        app.click(app.findByTag("SingleSwipeButton"));
        app.waitFor(() -> "OptOut".equals(DataStore.getInstance().getValue("SingleSwipeData.retailerCards[0].enrollmentStatus.SingleSwipe")));
        app.click(app.findByText("XXXXXXXXXXXX1111"));
        app.click(app.findByTag("UnlinkPaymentCardButton"));
        app.waitFor(() -> "SUCCESS".equals(stored("UnlinkPaymentCardData.responseCode")));
    }

    /** Payment cards: the payment cards' terms and the member's ACH card load. */
    @Test
    public void cardTermsAndAchCard() {
        open("RewardsCards");
        app.click(app.findByTag("PaymentTermsButton"));
        app.waitFor(() -> "Bank Card terms".equals(stored("PaymentTermsData.Bank Card.title")));
        app.click(app.findByTag("AchCardButton"));
        app.waitFor(() -> "8000000000000011".equals(stored("AchCardData.achCard.cardNumber")));
    }

    /**
     * ZipLine pay at the pump: the member's PIN gets a user token, a station and pump are picked
     * from the ZipLine stations near the device's fix, the token gets a payment session
     * (pre-authorized), the pump is activated there for the amount typed, and the transaction
     * result is polled until the stand-in completes it.
     */
    @Test
    public void outdoorPayAtThePickedPumpCompletes() {
        // the device's fix, stored as the app stores it
        DataStore.getInstance().put("CurrentLocation", new Data("{\"latitude\":\"29.7604\",\"longitude\":\"-95.3698\"}"), "no");
        open("ZipLinePay");
        app.type("ZipLinePinInput", "4321").click(app.findByTag("ZipLinePinButton"));
        app.waitFor(() -> !stored("ZipLineUserTokenData.UserToken").isEmpty());
        app.click(app.findByTag("ZipLineStoresButton"));
        app.waitFor(() -> shown("ZipLineStationName").contains("Main Street Station"));
        app.click(app.findByText("Main Street Station"));
        app.waitFor(() -> shown("ZipLinePumpNumber").contains("2"));
        app.click(app.findByText("2"));

        app.click(app.findByTag("ZipLineStartButton"));
        app.waitFor(() -> app.findByText("PreAuthorized") != null);
        app.type("AmountInput", "40.00").click(app.findByTag("ZipLinePumpButton"));
        app.waitFor(() -> app.findByText("Completed") != null);
        assertEquals("40.00", DataStore.getInstance().getValue("ZipLineActivateStorePumpData.AuthAmount"));
        assertEquals("1001", stored("ZipLineTransactionResultData.TransactionResult.StoreCode"));
        assertEquals("2", stored("ZipLineTransactionResultData.TransactionResult.PumpNumber"));

        // an expired user token is dropped, and the next payment goes as one without a token
        backend.expireTokens();
        assertEquals("The user token has expired", tapForPopup(app, "ZipLineStartButton"));
        app.waitFor(() -> app.findByText("PINError") != null);
        assertEquals("", stored("ZipLineUserTokenData.UserToken"));
        app.click(app.findByTag("ZipLineStartButton"));
        app.waitFor(() -> app.findByText("PreAuthorized") != null);
    }

    /**
     * ZipLine payment: paying inside gets a session; stopped, nothing is polled; started again and
     * asked, the completed result comes.
     */
    @Test
    public void indoorPayCompletes() {
        open("ZipLinePay");
        app.click(app.findByTag("ZipLineIndoorButton"));
        app.waitFor(() -> "PreAuthorized".equals(stored("ZipLineTransactionData.indoorPay.status")));
        // stopped, the session is dropped and there is no result to ask for
        app.click(app.findByTag("ZipLineStopButton"));
        app.settle();
        assertNull(DataStore.getInstance().getData("ZipLinePaymentAuthTokenData"));
        app.click(app.findByTag("ZipLineIndoorResultButton"));
        app.settle();
        assertNull(DataStore.getInstance().getData("ZipLineTransactionResultData"));
        app.click(app.findByTag("ZipLineIndoorButton"));
        app.waitFor(() -> "PreAuthorized".equals(stored("ZipLineTransactionData.indoorPay.status")));
        app.click(app.findByTag("ZipLineIndoorResultButton"));
        app.waitFor(() -> "2".equals(stored("ZipLineTransactionResultData.TransactionResult.TransactionStatus")));
    }

    /** The HTML page the web view tagged so was given (Base64, as the Web element loads it). */
    private String webPage(String tag) {
        WebView web = (WebView) app.findByTag(tag);
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * ZipLine cards: the member's ACH card is checked and, once the card list has given it,
     * replaced; the enrollment form (its fields from the content, the member's e-mail among them)
     * and the PIN reset page are shown.
     */
    @Test
    public void achCardCheckedEnrollmentShownAndCardReplaced() {
        open("ZipLinePay");
        app.click(app.findByTag("ZipLineValidateCardButton"));
        app.waitFor(() -> "Active".equals(stored("ZipLineValidateCardData.CardStatus")));
        app.click(app.findByTag("ZipLineEnrollButton"));
        app.waitFor(() -> app.findByTag("ZipLineEnrollWeb") != null);
        assertTrue(webPage("ZipLineEnrollWeb").contains("name=\"email\" value=\"alex.rivera@example.com\""));
        open("ZipLinePay");
        app.click(app.findByTag("ZipLineResetPinButton"));
        app.waitFor(() -> app.findByTag("ZipLineResetPinWeb") != null);
        assertTrue(webPage("ZipLineResetPinWeb").contains("Reset your PIN"));

        open("RewardsCards");
        app.click(app.findByTag("MyCardsButton"));
        app.settle();
        open("ZipLinePay");
        app.click(app.findByTag("ZipLineReplaceCardButton"));
        app.waitFor(() -> "8000000000000011".equals(stored("MWSReplaceCardData.oldCardNumber")));
        assertEquals(stored("ZipLineReplaceCardData.NewCardNumber"), stored("MWSReplaceCardData.cardNumber"));
    }

    /**
     * ZipLine payment: a ZipLine answer with a non-zero Error.ID is an error, shown with its
     * message, or with the app's own text for its code ("26" and the ID).
     */
    @Test
    public void zipLineErrorBodyGivesTheErrorTexts() {
        open("ZipLinePay");
        app.click(app.findByTag("ZipLineCancelButton"));
        app.waitFor(() -> app.texts().contains("The payment session is not valid"));
        assertEquals("Canceled", DataStore.getInstance().getValue("ZipLineTransactionData.outdoorPay.status"));

        DataStore.getInstance().put("AppApiErrorSuppressionData", new Data("{\"26110\":\"Start a payment first\"}"), "no");
        app.click(app.findByTag("ZipLineCancelButton"));
        app.waitFor(() -> app.texts().contains("Start a payment first"));
    }

}
