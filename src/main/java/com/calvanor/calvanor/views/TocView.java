/*
 * A hidden overlay that slides up with a WebView showing a page whose URL comes from a string
 * resource. A loader stays visible until the page treated as the main page has finished loading.
 * The flags isMainPage, redirecting and loading are shared between showTocView and its
 * WebViewClient callbacks to tell the final page finish from intermediate ones. The dismiss button
 * slides the overlay down and hides it.
 */
package com.calvanor.calvanor.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.ProgressBarHandler;
import com.calvanor.calvanor.helpers.Utils;

public class TocView extends FrameLayout {
    private final WebView webView;
    private final Animation slideUpAnim;
    private final Animation slideDownAnim;
    private final LinearLayout contentContainer;
    private final LinearLayout loaderContainer;
    private final ProgressBarHandler progressHandler;

    private boolean isMainPage = true;
    private boolean redirecting = false;
    private boolean loading = false;

    public TocView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setVisibility(GONE);

        LayoutInflater.from(context).inflate(R.layout.toc_view, this);

        Button dismiss = findViewById(R.id.toc_dismiss);
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideToc();
            }
        });

        webView = findViewById(R.id.toc_webview);
        slideUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        slideDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);

        contentContainer = findViewById(R.id.toc_view_container);
        contentContainer.setVisibility(GONE);

        loaderContainer = findViewById(R.id.toc_loader);
        progressHandler = new ProgressBarHandler(getContext(), loaderContainer);
    }

    /**
     * Clearing loading lets the next page start show the loader again.
     */
    private void showContent() {
        loading = false;
        loaderContainer.setVisibility(GONE);
        progressHandler.hide();
        contentContainer.setVisibility(VISIBLE);
    }

    private void hideToc() {
        startAnimation(slideDownAnim);
        setVisibility(GONE);
    }

    /**
     * The loading guard keeps repeated page starts from showing the progress bar twice.
     */
    private void showLoader() {
        if (!loading) {
            loading = true;
            loaderContainer.setVisibility(VISIBLE);
            progressHandler.show();
            contentContainer.setVisibility(GONE);
        }
    }

    /**
     * Resets the flags, shows the loader and enables JavaScript before loading; each call installs
     * a fresh WebViewClient.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void showTocView() {
        isMainPage = true;
        redirecting = false;

        showLoader();
        webView.getSettings().setJavaScriptEnabled(true);

        String url = getContext().getResources().getText(R.string.calvanor_toc_url).toString();
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: a page start clears isMainPage, and a navigation before its finish sets
                // redirecting. The next finish then only clears redirecting and keeps the loader,
                // while the finish after that sets isMainPage and reveals the content.
                if (!redirecting) {
                    isMainPage = true;
                }

                if (isMainPage && !redirecting) {
                    showContent();
                } else {
                    redirecting = false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isMainPage = false;
                showLoader();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Proceeds or cancels as Utils.shouldProceedWithSslError decides for each error.
                if (Utils.shouldProceedWithSslError(error)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation arriving while a page is still loading is treated as a redirect.
                if (!isMainPage) {
                    redirecting = true;
                }

                isMainPage = false;

                // Loads each link inside this WebView and returns true so the system does not hand
                // it elsewhere.
                view.loadUrl(url);
                return true;
            }

        });

        webView.loadUrl(url);
        startAnimation(slideUpAnim);
        setVisibility(VISIBLE);

    }
}
