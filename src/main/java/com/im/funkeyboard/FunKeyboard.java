/*
 * Runs an Android soft keyboard service that shows a key layout, reacts to key presses and swipes,
 * and writes text into whichever field has focus. Every key goes through onKey, which plays a
 * click, handles the layout and mode keys itself, and passes typing keys to funKeyboard or
 * simpleTyping. funKeyboard alternates letter case and swaps a few characters, while simpleTyping
 * behaves like an ordinary keyboard with a shift cycle. Both paths share the caps, space and shift
 * icon state held in fields, and both turn a double space into a period and space.
 * onCreateInputView must run first, since it creates the view and loads the icons the handlers
 * use.
 */
package com.im.funkeyboard;

import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;

public class FunKeyboard extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener {
    /**
     * Reassigned by each swipe handler as well as by onKey before it is used.
     */
    InputConnection ic;
    private KeyboardView kv;
    private Keyboard keyboard;
    /**
     * Case for the next letter; in fun mode each letter other than 'A', and each space, flips it.
     */
    private boolean caps = false;
    /**
     * True routes typing to simpleTyping and false to funKeyboard; the symbols and mode-change
     * keys force it true.
     */
    private boolean simpleKeyboard = false;

    Drawable shiftOn, shiftOff, capsLock;
    /**
     * space counts spaces toward the double-space rule and is reset to 0 by most other keys.
     * keyboardCode records the last layout key: -1230 for symbols, KEYCODE_MODE_CHANGE for qwerty,
     * and 0 before either. shiftCount counts shift presses in simple mode, from 0 to 2.
     */
    int space = 0; int keyboardCode = 0; int shiftCount = 0;

    @Override
    public View onCreateInputView() {
        // Every new input view starts in fun mode on the qwerty layout.
        simpleKeyboard = false;
        kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
        keyboard = new Keyboard(this, R.xml.qwerty);
        kv.setKeyboard(keyboard);
        kv.setOnKeyboardActionListener(this);

        // Icons for shift off, one-shot shift and caps lock, later placed on key 20; they must be
        // loaded before any shift handling reads them.
        shiftOff = getResources().getDrawable(R.drawable.sym_keyboard_shift);
        shiftOn = getResources().getDrawable(R.drawable.sym_keyboard_shift_on);
        capsLock = getResources().getDrawable(R.drawable.sym_keyboard_caps);
        return kv;
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    // swipeDown for closing keyboard
    @Override
    public void swipeDown() {
        // Asks the system to hide the keyboard, then lets the view close any popup it is showing.
        requestHideSelf(0);
        kv.closing();
    }

    // swipeRight/Left/Up send enter
    @Override
    public void swipeLeft() {
        ic = getCurrentInputConnection();
        // Enter is sent as a raw down/up key event pair rather than as committed text.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Override
    public void swipeRight() {
        ic = getCurrentInputConnection();
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Override
    public void swipeUp() {
        ic = getCurrentInputConnection();
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // ic is refreshed on every key because the focused field can change. funKeyboard and
            // simpleTyping use this value.
            ic = getCurrentInputConnection();
            // The click plays for every key, including the mode keys handled below.
            playClick(primaryCode);
                if (primaryCode == -1231) { // toggle between funKeyboard and simpleKeyboard
                        if(simpleKeyboard) { // change from simpleKeyboard to funKeyboard
                                // Fun mode only runs on qwerty, so a visible symbols layout is
                                // rebuilt as qwerty and keyboardCode is set to the qwerty value.
                                if (keyboardCode == -1230) { // when in symbols layout
                                    keyboard = new Keyboard(this, R.xml.qwerty); keyboardCode = Keyboard.KEYCODE_MODE_CHANGE; // back to qwerty layout
                                }
                                // Key 30's label shows the mode: "abc" for fun and "aBc" for
                                // simple. The caps state kept from simple mode is applied to the
                                // shift display again.
                                keyboard.getKeys().get(30).label = "abc"; // label key
                                keyboard.setShifted(caps);
                                simpleKeyboard = false;
                        } else { // change from funKeyboard to simpleKeyboard
                                // Entering simple mode always starts lowercase.
                                caps = false;
                                keyboard.getKeys().get(30).label = "aBc"; // label key
                                keyboard.setShifted(caps);
                                simpleKeyboard = true;
                        }
                    kv.setKeyboard(keyboard);
                } else if (primaryCode == -1230) { // change to symbols layout
                    // A new Keyboard is built from XML each time, so key 30's label and the shift
                    // icon come from that XML again. Symbols only work in simple mode, so
                    // simpleKeyboard is forced true.
                    keyboard = new Keyboard(this, R.xml.symbols); kv.setKeyboard(keyboard);
                    keyboardCode = primaryCode;
                    simpleKeyboard = true; caps = false;
                } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) { // back to qwerty layout in simpleKeyboard mode
                    // Returning from symbols lands in simple mode, not fun mode, with key 30
                    // relabeled "aBc" to match.
                    keyboard = new Keyboard(this, R.xml.qwerty); kv.setKeyboard(keyboard);
                    keyboardCode = primaryCode;
                    caps = false; keyboard.getKeys().get(30).label = "aBc";
                    keyboard.setShifted(caps); simpleKeyboard = true;
                    kv.invalidateAllKeys();
                } else {
                    if (simpleKeyboard) {
                        simpleTyping(primaryCode); // SimpleKeyboard typing
                    } else {
                        funKeyboard(primaryCode); // FunKeyboard typing
                    }
                }
    }

    /**
     * Starting with caps false, 'h' commits "h" and flips caps, and 'e' then arrives uppercase,
     * commits "E" and flips back, giving "hE".
     */
    void funKeyboard(int primaryCode) { // FunKeyboard live typing
            switch (primaryCode) {
            // Both keys reset the space count; delete removes one character before the cursor.
            case Keyboard.KEYCODE_DELETE: ic.deleteSurroundingText(1, 0); space = 0; break;
            case Keyboard.KEYCODE_DONE: ic.commitText("\n", 1); space = 0; break;
            case Keyboard.KEYCODE_SHIFT:
                // Shift flips the case for the next letter, and key 20's icon is set to match.
                caps = !caps; keyboard.setShifted(caps); kv.invalidateAllKeys(); space = 0;
                if (caps) {
                    keyboard.getKeys().get(20).icon = shiftOn;
                } else {
                    keyboard.getKeys().get(20).icon = shiftOff;
                }
                // When keyboardCode marks symbols, the layout is swapped for the shifted or plain
                // symbols XML, following the view's shift state.
                if (keyboardCode == -1230) {
                    if (kv.isShifted()) {
                        keyboard = new Keyboard(this, R.xml.symbols_shift);
                        kv.setKeyboard(keyboard);
                    } else {
                        keyboard = new Keyboard(this, R.xml.symbols);
                        kv.setKeyboard(keyboard);
                    }
                }
                break;
            default:
                // Key codes are cast straight to char, so only codes in the char range give the
                // intended character.
                char code = (char) primaryCode;
                if (Character.isLetter(code) && caps) {
                    code = Character.toUpperCase(code);
                }
                // The icon shows the state after this key, because letters other than 'A' flip
                // caps: with caps false, shiftOn is shown because the next letter will be
                // uppercase.
                if (!caps) {
                    keyboard.getKeys().get(20).icon = shiftOn;
                } else {
                    keyboard.getKeys().get(20).icon = shiftOff;
                }

                // Reached only with caps false, since with caps true the letter was already raised
                // to 'L'.
                if (code == 'l') { // fun typing for 'l' letter ^_^
                code = Character.toUpperCase(code); caps = !caps;
                ic.commitText(String.valueOf(code), 1); space = 0;
                } else if (code == 'A') {
                code = Character.toLowerCase(code);
                ic.commitText(String.valueOf(code), 1); space = 0;
                } else if (code == 'I') {
                code = '¡'; caps = !caps; ic.commitText(String.valueOf(code), 1); space = 0;
                } else if (code == 'O') {
                code = '0'; ic.commitText(String.valueOf(code), 1); space = 0; caps = !caps;
                } else {
                            // Spaces flip caps too, so the case pattern continues across words.
                            if (code == 32) { space++; caps = !caps; }

                        // After "hi", the first space commits " " and sets space to 1. The second
                        // space makes it 2, deletes that space and commits ". ", giving "hi. ", so
                        // the second space itself is never committed.
                        if (space == 2) {
                                ic.deleteSurroundingText(1, 0);
                                            ic.commitText(". ", 1); space = 0;
                            } else {
                                ic.commitText(String.valueOf(code), 1);
                            // Letters flip caps and redraw the shift state, and digits only clear
                            // the space count. Other symbols leave the count as it is, so space,
                            // '!', space also counts as a double space.
                            if (Character.isLetter(code)) {
                                caps = !caps; keyboard.setShifted(caps);
                                            kv.invalidateAllKeys(); space = 0;
                            }
                            if (Character.isDigit(code)) {
                                            space = 0;
                            }
                            }
                }
            }
    }

    /**
     * Types in simple mode. Shift cycles through off, one-shot and caps lock, and case only
     * changes letters.
     */
    void simpleTyping(int primaryCode) { // SimpleKeyboard live typing
            switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE: ic.deleteSurroundingText(1, 0); space = 0; break;
            case Keyboard.KEYCODE_DONE: ic.commitText("\n", 1); space = 0; break;
            case Keyboard.KEYCODE_SHIFT:
                // On symbols, shift swaps between the plain and shifted symbols XML;
                // kv.isShifted() reads the state just set on the displayed keyboard.
                if (keyboardCode == -1230) {
                    caps = !caps; keyboard.setShifted(caps);
                    if (kv.isShifted()) {
                        keyboard = new Keyboard(this, R.xml.symbols_shift);
                        kv.setKeyboard(keyboard);
                    } else {
                        keyboard = new Keyboard(this, R.xml.symbols);
                        kv.setKeyboard(keyboard);
                    }
                } else {
                    // Tracing the cycle from shiftCount 0: one press gives 1 (one-shot, shiftOn),
                    // a second gives 2 (caps lock, capsLock icon), and a third goes past 2 and
                    // returns to 0 with caps off.
                    caps = true; Keyboard.Key shiftKey = keyboard.getKeys().get(20); shiftKey.icon = shiftOn; space = 0;
                    shiftCount++; if (shiftCount > 2) { caps = false; shiftCount = 0; shiftKey.icon = shiftOff; }
                    if (shiftCount == 2) { caps = true; shiftKey.icon = capsLock; }
                    keyboard.setShifted(caps); kv.invalidateAllKeys();
                } break;
            default:
                char code = (char) primaryCode;
                // Unless caps lock is on (shiftCount 2), one-shot shift clears after this single
                // uppercase letter. The break skips the space logic below.
                if (Character.isLetter(code) && caps) {
                        code = Character.toUpperCase(code);
                        ic.commitText(String.valueOf(code), 1); space = 0;
                            if (shiftCount != 2) { keyboard.getKeys().get(20).icon = shiftOff;
                        kv.setShifted(false);
                        kv.invalidateAllKeys(); caps = false; shiftCount = 0; } break;
                }
                // Same double-space rule as fun mode, but any non-space character resets the count
                // here, so only two spaces in a row turn into ". ".
                if (code == 32) { space++; }
                if (space == 2) {
                    ic.deleteSurroundingText(1, 0);
                        ic.commitText(". ", 1);
                    space = 0;
                } else {
                    ic.commitText(String.valueOf(code), 1);
                    if (Character.isLetter(code)) {
                        space = 0;
                    }
                    if (!Character.isLetter(code) && code != 32) {
                        space = 0;
                    }
                }
            }
    }

    /**
     * Plays the spacebar sound for code 32 and the return sound for done or code 10, delete has
     * its own sound, and every other key gets the standard click.
     */
    private void playClick(int keyCode) { // keyboard sound
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
                switch (keyCode) {
                case 32:
                    am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
                    break;
                case Keyboard.KEYCODE_DONE: case 10:
                    am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
                    break;
                case Keyboard.KEYCODE_DELETE:
                    am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
                    break;
                default: am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
                }
    }
}
