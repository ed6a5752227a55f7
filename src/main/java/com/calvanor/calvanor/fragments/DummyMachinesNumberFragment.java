/*
 * Dialog that lets the user edit a count of dummy machines. The starting count travels in the
 * arguments bundle, while the dismiss listener is held only in a field set by newInstance. Save
 * parses the text and reports it to the listener before closing. Cancel just closes.
 */
package com.calvanor.calvanor.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calvanor.calvanor.R;

public class DummyMachinesNumberFragment extends DialogFragment {

    public interface OnDismissListener {
        void onDimiss(int dummyMachinesCount);
    }

    private static final String DUMMY_MACHINES_COUNT_KEY = "dummyMachinesCount";

    private OnDismissListener dismissListener;
    private TextView numberTextView;

    /**
     * Use this factory rather than the constructor, because onCreateView reads the count from the
     * arguments it sets.
     */
    public static DummyMachinesNumberFragment newInstance(int count, OnDismissListener dismissListener) {
        DummyMachinesNumberFragment fragment = new DummyMachinesNumberFragment();
        fragment.dismissListener = dismissListener;
        Bundle args = new Bundle();
        args.putInt(DUMMY_MACHINES_COUNT_KEY, count);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setTitle(R.string.settings_number_of_dummy_machines);
        View view = inflater.inflate(R.layout.dialog_dummy_machines, container, false);
        numberTextView = view.findViewById(R.id.number_of_dummy_machines);
        // The stored count is shown through the placeholder format string. For example, 3 is
        // passed as "3".
        numberTextView.setText(getString(R.string.placeholder, String.valueOf(bundle.getInt(DUMMY_MACHINES_COUNT_KEY))));

        final Button saveButton = view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text must parse as a plain decimal int; otherwise the dialog stays
                // open. The listener is called before the dialog closes.
                final int count;
                try {
                    // A signed decimal such as "-2" also parses and is passed on, while "", "3.5"
                    // or "abc" keep the dialog open.
                    count = Integer.valueOf(numberTextView.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                if (dismissListener != null) {
                    dismissListener.onDimiss(count);
                }
                // With no listener, a valid number still closes the dialog without reporting it.
                getDialog().dismiss();
            }
        });

        final Button cancelButton = view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return view;
    }
}
