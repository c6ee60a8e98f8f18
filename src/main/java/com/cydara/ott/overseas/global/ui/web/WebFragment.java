/*
 * Loads a URL into the layout's WebView, with JavaScript on or off as the caller asked.
 * newInstance puts both values into the fragment arguments, and onViewCreated reads them each time
 * the view is built. Because of this, a recreated fragment loads the same page with the same
 * setting.
 */
package com.cydara.ott.overseas.global.ui.web;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydara.ott.overseas.global.BaseFragment;
import com.cydara.ott.overseas.global.R;

/**
 * Shows a web page in the app; the page's links open in the same view.
 */
public class WebFragment extends BaseFragment {

    private static final String KEY_URL = "key url";
    private static final String KEY_JAVASCRIPT = "key javascript";

    /**
     * JavaScript is chosen for each page by the caller; it is passed as an argument, not fixed
     * here.
     */
    public static WebFragment newInstance(String url, boolean javaScriptEnabled) {
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        bundle.putBoolean(KEY_JAVASCRIPT, javaScriptEnabled);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_web;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = view.findViewById(R.id.web_view);
        // This is set before loadUrl so that the first page already loads with the chosen setting.
        webView.getSettings().setJavaScriptEnabled(requireArguments().getBoolean(KEY_JAVASCRIPT));
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(requireArguments().getString(KEY_URL));
    }
}
