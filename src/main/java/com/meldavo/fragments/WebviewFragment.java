/*
 * Hosts a WebView. newInstance stores a title, a url and an html string. onViewCreated enables
 * JavaScript, installs a client that routes special links, and loads the url if it is non-empty,
 * otherwise the html if it is not null, otherwise nothing. getUrl is the hook subclasses override
 * to supply the address from somewhere other than the parameters. When no title was set, the
 * page's own title becomes the activity title once loading finishes.
 */
package com.meldavo.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldavo.R;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

/**
 * Shows a web page (url) or an HTML text (html) in a WebView. Links inside it stay in the
 * WebView, except meglinks, which open the app's screens, and mailto:/tel: links, which go to the
 * system.
 */
public class WebviewFragment extends BaseFragment {

    protected static final String KEY_URL = "url";
    protected static final String KEY_HTML = "html";

    /**
     * This field is protected so that subclasses can reach the WebView after onViewCreated.
     */
    protected WebView webView;

    public WebviewFragment() {
        super();
        setLayout(R.layout.webview_fragment);
    }

    public static BaseFragment newInstance(String title, String url, String html) {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setTitle(title);
        fragment.getParameters().putString(KEY_URL, url);
        fragment.getParameters().putString(KEY_HTML, html);
        return fragment;
    }

    /**
     * A subclass that overrides this method makes the url stored under KEY_URL unused.
     */
    protected String getUrl() {
        return getParameters().getString(KEY_URL);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("meglink") || url.startsWith("meg-")) {
                    FragmentLauncher.handleMeglink(getActivity(), getTitle(), url, 0, null);
                    return true;
                }
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    try {
                        // A failure to start the activity is caught and printed. The method still
                        // returns true, so the WebView never tries to load a mailto: or tel:
                        // address as a page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // getActivity can be null when the page finishes after the fragment has been
                // detached. An explicit title always wins over the page's title.
                if (getActivity() != null && TextUtils.isEmpty(getTitle()) && isTitleUpdateAllowed()
                        && !TextUtils.isEmpty(view.getTitle())) {
                    getActivity().setTitle(view.getTitle());
                }
            }
        });
        String url = getUrl();
        String html = getParameters().getString(KEY_HTML);
        // The url takes precedence over the html. The html is loaded with the asset folder as base
        // URL, so its relative references resolve to the app's assets. An empty html string is
        // still loaded, because only null is skipped.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else if (html != null) {
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(getTitle())) {
            getActivity().setTitle(getTitle());
        }
    }
}
