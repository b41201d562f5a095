package com.dorlatec.iitgo.rdesktop;

import android.text.Editable;
import android.text.TextWatcher;

interface TextChangedListener extends TextWatcher {
    @Override
    void beforeTextChanged(CharSequence s, int start, int count, int after);

    @Override
    void onTextChanged(CharSequence s, int start, int before, int count);

    @Override
    void afterTextChanged(Editable s);

    void onInput(Editable editable);
}
