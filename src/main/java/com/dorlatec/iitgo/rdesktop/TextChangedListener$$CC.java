package com.dorlatec.iitgo.rdesktop;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class TextChangedListener$$CC {
    public static TextWatcher of$$STATIC$$(TextChangedListener _this) {
        return _this;
    }

    public static void beforeTextChanged(TextChangedListener _this, CharSequence s, int start, int count,
                                         int after) {
    }

    public static void onTextChanged(TextChangedListener _this, CharSequence s, int start, int before, int count) {
    }

    public static void afterTextChanged(TextChangedListener _this, Editable s) {
        _this.onInput(s);
    }
}
