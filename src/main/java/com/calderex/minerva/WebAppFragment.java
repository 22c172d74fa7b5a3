/*
 * Hosts a WebView that loads the Player page from the local web server, with an optional query
 * string appended. The view starts transparent and invisible. A WebAppBridge is attached to it,
 * and the bridge's initial-files completion is passed on to listener on MainActivity's UI thread.
 */
package com.calderex.minerva;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class WebAppFragment extends Fragment implements WebAppBridge.InitialFilesCallback {
    public WebAppCallback listener;
    public WebView webView;
    public WebAppBridge controller;

    /**
     * Must be set before onViewCreated runs to reach the loaded URL.
     */
    public String queryString;

    interface WebAppCallback {
        void onContentUpdated();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ConsoleLog.log("WebAppFragment.onViewCreated", "begin");

        webView = requireView().findViewById(R.id.web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVisibility(View.INVISIBLE);

        controller = new WebAppBridge(webView);
        // Registers this fragment so the bridge's completion arrives in onComplete below.
        controller.initialFilesCallback = this;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Load the player from the local web server into the web view
        String url = "http://localhost:" + LocalWebServer.PORT + "/Player/Player.html";
        if (queryString != null) {
            // Only append query params if we have some.
            url += "?" + queryString;
        }
        ConsoleLog.log("WebAppFragment.onViewCreated", "loadUrl: " + url);

        ConsoleLog.log("WebAppFragment.onViewCreated", "userAgent: " + webView.getSettings().getUserAgentString());

        webView.loadUrl(url);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void onComplete() {
        // run listener on the UI thread
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onContentUpdated();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the WebView's resources once the fragment's view is gone.
        webView.destroy();
    }
}
