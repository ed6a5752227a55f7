/*
 * Shows the terms of sale in a web view loaded from a fixed address, and closes when the close
 * button is tapped.
 */
package com.calvanor.calvanor.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.calvanor.calvanor.R;

public class TocActivity extends CalvaNorBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);

        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl("https://www.vendor.example/end-user-terms-of-sale-and-account/");

        // Closing goes through finish, with no extra result or animation.
        Button closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
