/*
 * Stand-in for Material's TextInputLayout, which is served only as an AAR whose resources this
 * build can't merge: a vertical container for a text field that shows an error text under it and
 * hides it when the error is empty.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {
    private final TextView mErrorView;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mErrorView = new TextView(context);
        mErrorView.setTextColor(Color.rgb(0xb0, 0x00, 0x20));
        mErrorView.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mErrorView);
    }

    public CharSequence getError() {
        return mErrorView.getVisibility() == VISIBLE ? mErrorView.getText() : null;
    }

    public void setError(CharSequence error) {
        boolean show = !TextUtils.isEmpty(error);
        mErrorView.setText(show ? error : null);
        mErrorView.setVisibility(show ? VISIBLE : GONE);
    }
}
