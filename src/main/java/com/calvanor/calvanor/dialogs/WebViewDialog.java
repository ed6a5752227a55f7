/*
 * Shows either a web address or a raw HTML string in a dialog's WebView. The string is first
 * parsed as a java.net.URL. If that succeeds, scripts are enabled, a client is installed that
 * loads followed links in place and reports each one to an optional listener, and the address is
 * loaded. If parsing fails, the string is rendered as HTML instead.
 */
package com.calvanor.calvanor.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;

import java.net.MalformedURLException;
import java.net.URL;

public class WebViewDialog extends CalvaNorDialog {

    public interface URLChangeListener {
        void onURLChange(WebViewDialog dialog, String url);
    }

    private final String url;
    private final URLChangeListener urlChangeListener;
    /**
     * Zero or less leaves the layout's own minimum height in place.
     */
    private final int minHeight;

    public WebViewDialog(final Context context, final String url, int minHeight) {
        super(context, null);
        this.url = url;
        this.minHeight = minHeight;
        this.urlChangeListener = null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected View initLayout() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_webview, null);

        final LinearLayout rootLayout = view.findViewById(R.id.web_view_container);
        if (minHeight > 0) {
            rootLayout.setMinimumHeight(minHeight);
        }

        FrameLayout webviewContent = view.findViewById(R.id.web_view_layout);
        // With a null url no WebView is added and the OK button gets no listener.
        if (url != null) {
            final WebView webView = new WebView(getContext()){
                @Override
                public boolean onCheckIsTextEditor() {
                    return true;
                }
            };

            webviewContent.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            final Button okay = view.findViewById(R.id.okay);

            try {
                new URL(url);
                webView.getSettings().setJavaScriptEnabled(true);
                final WebViewDialog dialog = this;
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // The decision to accept or reject a certificate error is delegated to
                        // Utils.shouldProceedWithSslError.
                        if (Utils.shouldProceedWithSslError(error)) {
                            handler.proceed();
                        } else {
                            handler.cancel();
                        }
                    }

                    @Override
                    public boolean  shouldOverrideUrlLoading(WebView view, String url) {
                        // Followed links load in this same view, then the listener sees each new
                        // URL with this dialog as its source. Returning true tells the WebView the
                        // navigation was handled here.
                        view.loadUrl(url);
                        if (urlChangeListener != null) {
                            urlChangeListener.onURLChange(dialog, url);
                        }
                        return true;
                    }
                });
                webView.loadUrl(url);
            } catch (MalformedURLException ex) {
                webView.loadDataWithBaseURL(null,url,"text/html", "utf-8",null);
            }

            okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        return view;
    }

    /**
     * The only constructor that sets a URLChangeListener. The three-argument one always leaves it
     * null.
     */
    public WebViewDialog(final Context context, final String url, URLChangeListener urlChangeListener, int minHeight) {
        super(context, null);
        this.url = url;
        this.minHeight = minHeight;
        this.urlChangeListener = urlChangeListener;
    }
}
