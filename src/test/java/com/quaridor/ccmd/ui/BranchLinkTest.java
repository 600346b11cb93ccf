package com.quaridor.ccmd.ui;

import android.net.Uri;

import com.quaridor.ccmd.AppHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Before;
import org.junit.Test;

import app.member.ApiLoads;

/**
 * Deep links, Branch links: the Branch session that SplashActivity starts answers with the
 * link's data, and CcmdActivity opens the page its "$deeplink" names.
 */
public class BranchLinkTest extends ApiLoads {
    private static final String SIGN_UP_TEXT = "Join to earn points on every visit";

    @Before
    public void makeCampaignLink() throws Exception {
        // The campaign's link, made as a marketer makes one with Branch's API.
        send(HttpRequest.newBuilder(branch("v1/url")).POST(HttpRequest.BodyPublishers.ofString(
                "{\"branch_key\":\"key_test_shellfleet\",\"alias\":\"join\",\"data\":{\"$deeplink\":\"ccmd://app/SignUp\"}}")));
    }

    private URI branch(String path) {
        return URI.create("http://127.0.0.1:" + backend.port() + "/branch/" + path);
    }

    private static void send(HttpRequest.Builder request) throws Exception {
        HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding());
    }

    @Test
    public void branchAppLinkOpensItsPage() {
        AppHost app = AppHost.launch(Uri.parse("https://shellfleet.app.link/join"));

        app.waitFor(() -> app.texts().contains(SIGN_UP_TEXT));
    }

    /**
     * Deferred: the link was clicked before the app was started; its first start opens the link's
     * page.
     */
    @Test
    public void linkClickedBeforeStartOpensItsPage() throws Exception {
        send(HttpRequest.newBuilder(branch("join")).GET());

        AppHost app = AppHost.launch();

        app.waitFor(() -> app.texts().contains(SIGN_UP_TEXT));
    }
}
