package com.dorlatec.iitgo.rdesktop;

import android.text.Editable;

final /* synthetic */ class ScreenCreator$CommonScreenCreator$3$$Lambda$1 implements TextChangedListener {
    private final ScreenCreator$CommonScreenCreator$3 arg$1;

    ScreenCreator$CommonScreenCreator$3$$Lambda$1(ScreenCreator$CommonScreenCreator$3 owner) {
        this.arg$1 = owner;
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
        this.arg$1._lambda$onCreate$25$ScreenCreator$CommonScreenCreator$3(editable);
    }
}
