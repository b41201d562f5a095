package com.dorlatec.iitgo.rdesktop;

import android.widget.EditText;

final /* synthetic */ class ScreenCreator$CommonScreenCreator$3$$Lambda$11 implements Runnable {
    private final EditText arg$1;

    private ScreenCreator$CommonScreenCreator$3$$Lambda$11(EditText editText) {
        this.arg$1 = editText;
    }

    static Runnable get$Lambda(EditText editText) {
        return new ScreenCreator$CommonScreenCreator$3$$Lambda$11(editText);
    }

    public void run() {
        this.arg$1.requestFocus();
    }
}
