/*
 * Turns a TextView's text changes into empty and non-empty callbacks for subclasses.
 */
package com.elrador.droid.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class EmptyEditWatcher implements TextWatcher {
    protected final TextView mEdit;
    private boolean mEmpty = true;

    public EmptyEditWatcher(TextView edit) {
        mEdit = edit;
    }

    /**
     * onNotEmpty fires only on an empty-to-non-empty change, and mEmpty starts true so the first
     * text fires it. onEmpty fires after every change that leaves the text empty.
     */
    public void afterTextChanged(Editable s) {
        if(TextUtils.isEmpty(s)) {
            mEmpty = true;
            onEmpty(mEdit);
        } else if(mEmpty && s.length() > 0) {
            mEmpty = false;
            onNotEmpty(mEdit);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    protected abstract void onEmpty(TextView edit);
    protected abstract void onNotEmpty(TextView edit);
}
