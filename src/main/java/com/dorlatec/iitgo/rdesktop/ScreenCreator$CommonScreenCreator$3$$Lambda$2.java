package com.dorlatec.iitgo.rdesktop;

import android.text.Editable;
import android.widget.EditText;

final /* synthetic */ class ScreenCreator$CommonScreenCreator$3$$Lambda$2 implements TextChangedListener {
    private final EditText arg$1;
    private final ScreenCreator$CommonScreenCreator$3 arg$2;

    ScreenCreator$CommonScreenCreator$3$$Lambda$2(ScreenCreator$CommonScreenCreator$3 owner, EditText editText) {
        this.arg$2 = owner;
        this.arg$1 = editText;
    }

    public /* synthetic */ void afterTextChanged(Editable editable) {
        TextChangedListener$$CC.afterTextChanged(this, editable);
    }

    public /* synthetic */ void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        TextChangedListener$$CC.beforeTextChanged(this, charSequence, i, i2, i3);
    }

    public /* synthetic */ void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        TextChangedListener$$CC.onTextChanged(this, charSequence, i, i2, i3);
    }

    public void onInput(Editable editable) {
        this.arg$2._lambda$onCreate$26$ScreenCreator$CommonScreenCreator$3(this.arg$1, editable);
    }
}
