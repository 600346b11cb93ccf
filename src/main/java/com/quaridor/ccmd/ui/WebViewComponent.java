/*
 * A web page element. createView sets up a WebView with JavaScript, DOM storage, database and
 * geolocation turned on, plus a client that intercepts URLs, a geolocation prompt and a JavaScript
 * bridge named "Android". initialize then chooses what to load. Page messages go through JsBridge
 * into DataStore under "WebCallBackData" and fire a CALLBACK event, whose actions come from the
 * "callBackActions" array read by readActions. The back key steps through web history before the
 * activity sees it.
 */
package com.quaridor.ccmd.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.action.ActionDispatcher;
import app.action.ViewUtils;
import app.action2.AppConfiguration;
import app.action2.Data;
import app.action2.DataStore;
import app.fonts.ErrorKappa;
import app.location2.GeolocationPromptKt;
import app.member.DeepLinkHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebViewComponent extends BaseElement {

    /**
     * Replaced on each readActions call and returned by getActions for "CALLBACK".
     */
    public List<Data> callbackActions = new ArrayList<>();
    private WebView webView;

    public WebViewComponent(final Data attrs, final BaseElement parent) {
        super(attrs, parent);
        initAttrs(attrs);
    }

    private void initAttrs(final Data atts) {
    }


    @Override
    public View createView(final CcmdActivity activity, final Data attrs) {

        setActivity(activity);

        webView = new WebView(activity);
        componentView = new GestureTargetView(webView, this);

        webView.getSettings().setJavaScriptEnabled(true);
        // No app cache to turn off: WebSettings.setAppCacheEnabled is gone from the SDK (API 33).
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new CcmdWebViewClient(activity));
        webView.setWebChromeClient(new GeoChromeClient(activity));

        webView.getSettings().setGeolocationDatabasePath(activity.getFilesDir().getPath());
        webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'width=device-width');");
        // The name "Android" must match the Android.receiveMessage call in the script injected by
        // onPageStarted.
        webView.addJavascriptInterface(new JsBridge(activity, this), "Android");

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                try {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        WebView wv = (WebView) v;

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                // Consumes the key press only when there is web history to go back
                                // to. Otherwise it returns false, so the activity handles back.
                                if (wv.canGoBack()) {
                                    wv.goBack();
                                    return true;
                                }
                                break;
                        }
                    }
                } catch (ErrorKappa e) {
                    return false;
                }
                return false;
            }
        });

        sendEvent(attrs);

        return componentView.getView();
    }

    @Override
    public void initialize() {
        String url = "";

        if (!TextUtils.isEmpty(getBinding())) {
            try {
                new URL(getBinding());
                url = getBinding();
            } catch (MalformedURLException e) {
                final String temp = ViewUtils.restoreIndexedPath(getActionKey(), getBinding());
                if (!TextUtils.isEmpty(DataStore.getInstance().getValue(temp))) {
                    url = DataStore.getInstance().getValue(temp);
                }
            }
        } else if (!TextUtils.isEmpty(value)) {
            url = value;
        }
        if (!TextUtils.isEmpty(url)) {
            try {
                if (!url.startsWith("http://")) {
                    URL finalURL = new URL(url);
                    webView.loadUrl(finalURL.toString());
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().handleBack(null);
                    getActivity().startActivity(intent);
                }
            } catch (MalformedURLException e) {
                // A string without a known protocol is passed to loadData as base64-encoded HTML.
                webView.loadData(url, "text/html", "base64");
            }
        }
    }

    @Override
    protected void readActions(final Data attrs) {
        super.readActions(attrs);
        if (callbackActions != null) {
            // Clearing first means that attrs without a "callBackActions" array leave no CALLBACK
            // actions behind.
            callbackActions.clear();
        }

        if (attrs.has("callBackActions") && attrs.isArray("callBackActions")) {
            callbackActions = attrs.getDataList("callBackActions");
        }
    }

    @Override
    public List<Data> getActions(final String action) {
        try {
            // Locale.ROOT keeps the upper-casing independent of the device locale, so "callback"
            // matches in any casing.
            switch (action.toUpperCase(Locale.ROOT)) {
                case "CALLBACK":
                    return callbackActions;
            }
            return super.getActions(action);
        } catch (ErrorKappa e) {
            return null;
        }
    }

    public class JsBridge {
        private Context context;
        private BaseElement owner;

        public JsBridge(Context context, BaseElement owner) {
            this.context = context;
            this.owner = owner;
        }

        @JavascriptInterface
        public void receiveMessage(String message) {
            // The injected script sends JSON.stringify output, so a string message arrives quoted:
            // "\"hi\"" becomes hi. Quotes inside object messages are removed as well.
            message = message.replace("\"", "");

            Data d = new Data();
            d.setString("message", message);

            // Stored before the event fires, so CALLBACK actions can read it.
            DataStore.getInstance().putDefault("WebCallBackData", d);

            ActionDispatcher.onEvent(owner, "CALLBACK", getActivity(), componentView.getView());
        }

    }

    public class CcmdWebViewClient extends WebViewClient {
        /**
         * Read from app configuration. When it is empty, handleUri never treats a URL as a deep
         * link.
         */
        private String ccmdScheme;
        private ProgressDialog loadingDialog;
        private Context context;

        public CcmdWebViewClient(Context context) {
            this.context = context;
            this.ccmdScheme = AppConfiguration.getConfigValue("ccmdScheme");
        }

        private boolean handleUri(final Uri uri) {
            // Configure handling for ccmd urls

            if (uri == null || TextUtils.isEmpty(ccmdScheme)
                    || uri.toString().length() < ccmdScheme.length())
                return false;

            if (TextUtils.substring(uri.toString(), 0, ccmdScheme.length()).equals(ccmdScheme)) {
                // page is ccmd-view url scheme ..

                DeepLinkHandler.getInstance().handleDeepLink(getActivity(), "", uri, null);

                return true;
            } else if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
                // Play store pages open through an ACTION_VIEW intent instead of inside the
                // WebView.
                if (uri.getHost().equalsIgnoreCase("play.google.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(intent);

                    return true;
                }
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                super.onPageFinished(view, url);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    // Cleared so the next onPageStarted creates a new dialog.
                    loadingDialog = null;
                }
            } catch (ErrorKappa ignored) {
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The cast requires the context to be an Activity; createView passes the CcmdActivity.
            // Nothing is injected or shown once it is finishing.
            if (!((Activity) context).isFinishing()) {
                // Injected on every page start. It forwards each message event on window.parent,
                // stringified, to the bridge.
                String jScript = "javascript:(function() {window.parent.addEventListener ('message', function(event) { Android.receiveMessage(JSON.stringify(event.data));});})()";
                view.loadUrl(jScript);

                // Keeps at most one loading dialog showing at a time.
                if (loadingDialog == null || !loadingDialog.isShowing()) {
                    loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(com.quaridor.shellfleet.R.string.web_element_loading));
                }
            }
        }

        /**
         * The older overload; the WebResourceRequest version below covers API 24 and up. Both go
         * through handleUri.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                return handleUri(Uri.parse(url));
            } catch (ErrorKappa ignored) {
                return false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                return handleUri(request.getUrl());
            } catch (ErrorKappa ignored) {
                return false;
            }
        }
    }

    public class GeoChromeClient extends WebChromeClient {
        private CcmdActivity activity;

        public GeoChromeClient(CcmdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            try {
                // The callback goes to the prompt, which grants or denies access for this origin.
                GeolocationPromptKt.showLocationSettingsPrompt(activity, origin, callback);
            } catch (ErrorKappa ignored) {
            }
        }
    }
}
