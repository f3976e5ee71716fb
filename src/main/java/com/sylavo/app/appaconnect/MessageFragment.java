/*
 * Shows one line of text in a padded TextView built in code, and calls a listener when the text is
 * tapped. The text is kept in mMessage, so setMessage works before or after the view exists, and
 * the text survives recreation through the saved state. The listener is not saved, so whoever
 * restores the fragment must set it again with setListener; getListener lets them check whether it
 * is missing.
 */
package com.sylavo.app.appaconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One line of text in the main message area. A tap calls the listener, for example to open the
 * app's settings page or to ask for Bluetooth to be turned on.
 */
public class MessageFragment extends Fragment {
    private static final String BUNDLE_MESSAGE = "Message";

    public interface OnMessageFragmentInteractionListener {
        void onMessageFragmentInteraction();
    }

    private String mMessage;
    private OnMessageFragmentInteractionListener mListener;
    private TextView mTextView;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A text set through setMessage before the view was built wins over the saved one.
        if (savedInstanceState != null && mMessage == null) {
            mMessage = savedInstanceState.getString(BUNDLE_MESSAGE);
        }
        // Converts 16 dp to pixels: at a density of 2.0 this gives 32 px.
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        mTextView = new TextView(inflater.getContext());
        mTextView.setPadding(padding, padding, padding, padding);
        mTextView.setText(mMessage);
        mTextView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onMessageFragmentInteraction();
            }
        });
        return mTextView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With no view left, setMessage only stores the text until onCreateView builds the view
        // again.
        mTextView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_MESSAGE, mMessage);
    }

    public void setMessage(String message) {
        mMessage = message;
        if (mTextView != null) {
            mTextView.setText(message);
        }
    }

    public void setListener(OnMessageFragmentInteractionListener listener) {
        mListener = listener;
    }

    public OnMessageFragmentInteractionListener getListener() {
        return mListener;
    }
}
