package com.dorlatec.iitgo.rdesktop;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Turns TextWatcher into a one-method interface, so a lambda can receive the Editable after each
 * edit. of() lets that lambda be passed where a TextWatcher is expected.
 */
interface TextChangedListener extends TextWatcher {
    static TextWatcher of(TextChangedListener listener) {
        return listener;
    }

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    default void afterTextChanged(Editable s) {
        onInput(s);
    }

    void onInput(Editable editable);
}
