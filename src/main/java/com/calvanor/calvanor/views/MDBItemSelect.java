/*
 * RelativeLayout that inflates a layout with a centred text view and lets callers set that text.
 * Every constructor forwards to initView, with -1 for style values it did not receive; initView
 * uses only the context and ignores the attributes and styles. OnStateChangeListener declares a
 * single onTap callback that this class does not call.
 */
package com.calvanor.calvanor.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvanor.calvanor.R;

public class MDBItemSelect extends RelativeLayout {
    private TextView centerText;

    public MDBItemSelect(Context context) {
        super(context);
        initView(context, null, -1, -1);
    }

    /**
     * Inflates with attach set to true so the layout's children become children of this view;
     * centerText can only be found after that.
     */
    private void initView(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_select_mdb_item, this, true);

        centerText = findViewById(R.id.center_text);
    }

    public MDBItemSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, -1, -1);
    }

    public MDBItemSelect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr, -1);
    }

    /**
     * The four-argument superclass constructor exists only from API 21, hence the target
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MDBItemSelect(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr, defStyleRes);
    }

    public interface OnStateChangeListener {
        void onTap();
    }

    public void setText(String text) {
        centerText.setText(text);
    }
}
