/*
 * Turns text and deletions from an input method into key events and hands each one to a supplied
 * key listener, so a remote-desktop view receives keystrokes rather than edited text. commitText
 * maps each character to key events through a lazily loaded KeyCharacterMap, and
 * deleteSurroundingText turns a single backspace into a DEL press. Both end in sendKeyEvent, which
 * calls the listener directly instead of dispatching to the view.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

final class RDInputConnection extends BaseInputConnection {

    KeyCharacterMap characterMap;
    View.OnKeyListener onKeyListener;
    View targetView;

    public RDInputConnection(View targetView, View.OnKeyListener keyListener) {
        // Passing false makes the base connection a non-full editor, so no editable text buffer is
        // kept for the view.
        super(targetView, false);
        onKeyListener = keyListener;
        this.targetView = targetView;
    }

    public boolean commitText(CharSequence text, int i)
    {
        // The map is loaded on first commit and reused on later calls.
        if(characterMap == null)
            characterMap = KeyCharacterMap.load(0);
        boolean result = true;
        char chars[] = new char[1];
        // Each character is mapped on its own, and the value returned is that of the last event
        // sent.
        for(int j = 0; j < text.length(); j++)
        {
            chars[0] = text.charAt(j);
            KeyEvent events[] = characterMap.getEvents(chars);
            if(events != null)
            {
                for(int k = 0; k < events.length; k++)
                    result = sendKeyEvent(events[k]);

            } else
            {
                // No key mapping for this character: send it as a raw character event
                result = sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), String.valueOf(chars), 0, 0));
            }
        }

        return result;
    }

    public boolean deleteSurroundingText(int before, int after) {
        // A single backspace is forwarded as a DEL key press
        if (before == 1 && after == 0) {
            // The OR short-circuits, so if the DOWN event is not handled the UP event is never
            // sent and false is returned.
            if ((!sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))) ||
                    (!sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))))
                return false;
            return true;
        } else
            return super.deleteSurroundingText(before, after);
    }

    public boolean sendKeyEvent(KeyEvent event) {
        return onKeyListener.onKey(targetView, event.getKeyCode(), event);
    }
}
