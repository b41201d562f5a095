package com.dorlatec.iitgo.rdesktop;

import android.widget.EditText;

final /* synthetic */ class ScreenCreator$CommonScreenCreator$3$$Lambda$12 implements Runnable {
    private final EditText arg$1;

    private ScreenCreator$CommonScreenCreator$3$$Lambda$12(EditText editText) {
        this.arg$1 = editText;
    }

    static Runnable get$Lambda(EditText editText) {
        return new ScreenCreator$CommonScreenCreator$3$$Lambda$12(editText);
    }

    public void run() {
        this.arg$1.requestFocus();
    }
}
