/*
 * Hosts the device keypad web page inside a dialog and bridges it to the SDK. When the page
 * finishes loading, the code calls the page's renderKeyboard function with the device's keypad
 * type, its id and an enabled flag. The page then talks back through "payr:" links, which the
 * WebViewClient intercepts. Item selections go to setItemSelection, typed keys go to setTLKeys,
 * and close requests dismiss the dialog. If any setup step throws, the normally hidden OK button
 * is shown as the only way out.
 */
package com.calvanor.calvanor.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRDevice;
import com.calvanor.payrangesdk.models.PRPublicConfig;

public class VendNowPopoverDialog extends CalvaNorDialog {

    private PRDevice device;
    /**
     * Stored as "disabled" but passed to the page inverted, as an "enabled" argument.
     */
    private boolean keypadDisabled;

    public VendNowPopoverDialog(final Context context, CalvaNorDialogListener listener, PRDevice device, boolean keypadDisabled) {
        super(context, listener);
        this.device = device;
        this.keypadDisabled = keypadDisabled;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected View initLayout() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_webview, null);

        final LinearLayout rootLayout = view.findViewById(R.id.web_view_container);
        // Gives the container a fixed floor height, so the dialog has a size before the page
        // content loads.
        int minHeight = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_height);
        rootLayout.setMinimumHeight(minHeight);

        FrameLayout webviewContent = view.findViewById(R.id.web_view_layout);
        // Reports itself as a text editor, so the input method can attach to the page's fields
        // when the view is focused.
        final WebView webView = new WebView(getContext()){
            @Override
            public boolean onCheckIsTextEditor() {
                return true;
            }
        };

        webviewContent.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final Button okay = view.findViewById(R.id.okay);

        // The OK button is hidden unless the keypad fails to load. Otherwise the dialog closes
        // only through "mdb_close_keypad" or "closeKeypad=true" from the page.
        okay.setVisibility(View.GONE);

        try {
            webView.getSettings().setJavaScriptEnabled(true);
            final VendNowPopoverDialog dialog = this;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Values are concatenated raw into the script. For example, keypad type 3,
                    // device id 42 and keypadDisabled false give renderKeyboard(3,42, true).
                    String str= "renderKeyboard(" + device.getKeypadType() + "," + device.getDeviceId() + ", " + (keypadDisabled ? "false" : "true") + ")";
                    webView.evaluateJavascript(str, null);
                }

                @Override
                public boolean  shouldOverrideUrlLoading(WebView view, String url) {

                    boolean ret = false;

                    // Returning false for non-"payr:" URLs lets the WebView navigate to them
                    // normally.
                    if (!url.startsWith("payr:")) return ret;

                    boolean closeKeypad = false;

                    // check for closing popup
                    if (url.indexOf("mdb_close_keypad") > 0){
                        dialog.dismiss();
                    }

                    // check for the item selection
                    if (url.indexOf("mdb_item_selected?") > 0){
                        String[] params = (url.substring(url.indexOf("?") + 1)).split("&");
                        System.out.println("**mdb_item_selected:Params" + params);
                        String itemId = "";
                        String itemLabel = "";

                        for (String param : params){
                            String[] paramVal = param.split("=");
                            if (paramVal[0].equals("itemId") && paramVal.length > 1) itemId = paramVal[1];
                            if (paramVal[0].equals("itemLabel") && paramVal.length > 1) itemLabel = paramVal[1];
                            if (paramVal[0].equals("closeKeypad") && paramVal.length > 1 && paramVal[1].equals("true")) closeKeypad = true;
                        }

                        // A selection with no itemId is dropped, while an empty label is still
                        // sent as "".
                        if (!"".equals(itemId))CalvaNorSDK.INSTANCE.getDeviceManager().setItemSelection(device.getDeviceId(), itemId, itemLabel);
                    }

                    // check for manual entered key
                    if (url.indexOf("mdb_keys?") > 0){
                        String[] params = (url.substring(url.indexOf("?") + 1)).split("&");
                        System.out.println("**mdb_keys:Params" + params);
                        String keys = "";

                        for (String param : params){
                            String[] paramVal = param.split("=");
                            if (paramVal[0].equals("keys") && paramVal.length > 1) keys = paramVal[1];
                            if (paramVal[0].equals("closeKeypad") && paramVal.length > 1 && paramVal[1].equals("true")) closeKeypad = true;
                        }

                        if (!"".equals(keys)) CalvaNorSDK.INSTANCE.getDeviceManager().setTLKeys(device.getDeviceId(), keys);
                    }

                    // closeKeypad can be set by either branch above. Returning true keeps the
                    // WebView from trying to load any "payr:" URL itself.
                    if (closeKeypad) dialog.dismiss();
                    return true;
                }
            });
            // The keypad version goes on the query string. For example, version 7 loads
            // "<apiUrl>/device/keypad?v=7".
            PRPublicConfig config = AccountManager.getInstance().getPublicConfig();
            webView.loadUrl(CalvaNorSDK.INSTANCE.getApiUrl() + "/device/keypad" + "?v=" + config.getKeypadVersion());

        } catch (Exception ex) {
            // Reached if enabling scripts, setting the client, reading the config or starting the
            // load throws. The OK button then becomes the dialog's only close control.
            ex.printStackTrace();
            okay.setVisibility(View.VISIBLE);
            okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return view;
    }
}
