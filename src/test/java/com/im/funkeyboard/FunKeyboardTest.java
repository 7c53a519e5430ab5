/*
 * Drives the keyboard service under Robolectric as the input method framework would, then feeds
 * key codes straight to the view's action listener and checks the editor text, the labels and
 * icons of keys in the current layout, and the sound effects asked of a mocked AudioManager. start
 * fills the shared fields, so every test calls it first. KeyboardSettingsTest reuses listenerOf
 * and startInput.
 */
package com.im.funkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunKeyboardTest {
    /**
     * Each test instance gets its own mock, which keysPlayTheirClick verifies.
     */
    private final AudioManager audio = mock(AudioManager.class);
    private FunKeyboard service;
    private KeyboardView kv;
    private KeyboardView.OnKeyboardActionListener listener;
    private EditText editor;

    /** Starts the service as the input method framework does and focuses an editor of an activity. */
    private void start(Class<? extends FunKeyboard> type) throws Exception {
        // Registered before create() below so that the service's lookups of the audio service
        // return the mock.
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.AUDIO_SERVICE, audio);
        service = Robolectric.buildService(type).create().get();
        kv = (KeyboardView) service.onCreateInputView();
        listener = listenerOf(kv);
        // The activity gets window focus so that requestFocus can focus the editor before the
        // service is bound to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        editor = new EditText(activity);
        activity.setContentView(editor);
        editor.requestFocus();
        startInput(service, editor);
    }

    /**
     * KeyboardView's getter for its action listener is not public, so it is called by reflection;
     * showsQwertyWithItsShiftAndModeKeys checks that it returns the service itself.
     */
    static KeyboardView.OnKeyboardActionListener listenerOf(KeyboardView kv) throws Exception {
        Method get = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        get.setAccessible(true);
        return (KeyboardView.OnKeyboardActionListener) get.invoke(kv);
    }

    /**
     * onCreateInputConnection fills the EditorInfo while it builds the connection. Both are then
     * handed to the service's framework-facing InputMethod interface, the same pair the framework
     * passes when an editor gains focus.
     */
    static void startInput(FunKeyboard service, EditText editor) {
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface())
                .startInput(editor.onCreateInputConnection(info), info);
    }

    /**
     * Each code is sent with a one-element codes array holding only that code.
     */
    private void press(int... codes) {
        for (int code : codes) {
            listener.onKey(code, new int[] {code});
        }
    }

    private void type(String text) {
        // Each char is widened to its code point, so 'h' arrives as key code 104.
        for (char c : text.toCharArray()) {
            press(c);
        }
    }

    private String text() {
        return editor.getText().toString();
    }

    private Keyboard.Key key(int index) {
        // Reads from whichever layout is showing now, so one index can name different keys: key 0
        // is q on qwerty but 1 after -1230.
        return kv.getKeyboard().getKeys().get(index);
    }

    @Test
    public void showsQwertyWithItsShiftAndModeKeys() throws Exception {
        start(FunKeyboard.class);
        assertSame(service, listener);
        assertEquals("q", key(0).label);
        // Index 20 is the shift key and index 30 the mode key with code -1231, labelled abc while
        // typing alternates case.
        assertEquals(Keyboard.KEYCODE_SHIFT, key(20).codes[0]);
        assertEquals(-1231, key(30).codes[0]);
        assertEquals("abc", key(30).label);
    }

    @Test
    public void funTypingAlternatesCase() throws Exception {
        start(FunKeyboard.class);
        type("hey");
        assertEquals("hEy", text());
    }

    @Test
    public void funLettersFollowTheirRules() throws Exception {
        start(FunKeyboard.class);
        type("laioo");
        // Besides alternating case, the expected output capitalises l and replaces i and the
        // second o with ¡ and 0.
        assertEquals("La¡o0", text());
    }

    @Test
    public void twoSpacesMakeAPeriodAndDeleteAndDoneEdit() throws Exception {
        start(FunKeyboard.class);
        type("ok  ");
        // The second space turns the first into a period, so o k space space gives oK. and one
        // space.
        assertEquals("oK. ", text());
        // Delete removes that trailing space and done inserts a newline.
        press(Keyboard.KEYCODE_DELETE, Keyboard.KEYCODE_DONE);
        assertEquals("oK.\n", text());
    }

    @Test
    public void funShiftFlipsCapsAndItsIcon() throws Exception {
        start(FunKeyboard.class);
        press(Keyboard.KEYCODE_SHIFT);
        assertSame(service.shiftOn, key(20).icon);
        type("hey");
        // With shift on, the alternation starts upper case, so hey gives HeY, and the icon is back
        // to shiftOff after the letters.
        assertEquals("HeY", text());
        assertSame(service.shiftOff, key(20).icon);
    }

    @Test
    public void modeKeySwitchesToSimpleTypingAndBack() throws Exception {
        start(FunKeyboard.class);
        press(-1231);
        assertEquals("aBc", key(30).label);
        type("hey  ");
        press(Keyboard.KEYCODE_DELETE, Keyboard.KEYCODE_DONE);
        assertEquals("hey.\n", text());
        press(-1231);
        assertEquals("abc", key(30).label);
        type("hey");
        assertEquals("hey.\nhEy", text());
    }

    @Test
    public void simpleShiftCyclesOneLetterCapsLockAndOff() throws Exception {
        start(FunKeyboard.class);
        // In plain mode one shift press capitalises only the next letter: ab gives Ab and the icon
        // returns to shiftOff.
        press(-1231, Keyboard.KEYCODE_SHIFT);
        assertSame(service.shiftOn, key(20).icon);
        type("ab");
        assertSame(service.shiftOff, key(20).icon);
        // From shiftOff, a first press gives shiftOn and a second gives caps lock. Caps lock holds
        // across letters and spaces until one more press turns it off.
        press(Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_SHIFT);
        assertSame(service.capsLock, key(20).icon);
        type("a b ");
        press(Keyboard.KEYCODE_SHIFT);
        assertSame(service.shiftOff, key(20).icon);
        type("c");
        assertEquals("AbA B c", text());
    }

    @Test
    public void symbolsShiftSwapsLayoutsAndBothKeysReturnToQwerty() throws Exception {
        start(FunKeyboard.class);
        press(-1230);
        assertEquals("1", key(0).label);
        press(Keyboard.KEYCODE_SHIFT);
        assertEquals("~", key(0).label);
        press(Keyboard.KEYCODE_SHIFT);
        assertEquals("1", key(0).label);
        // The mode-change key returns to qwerty in plain typing (label aBc, hey stays hey).
        // Pressing -1231 on the symbols layout returns in alternating mode (label abc, hey gives
        // hEy).
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals("q", key(0).label);
        assertEquals("aBc", key(30).label);
        type("hey");
        press(-1230, -1231);
        assertEquals("abc", key(30).label);
        type("hey");
        assertEquals("heyhEy", text());
    }

    /** Records the request to hide, which the input method framework would carry out. */
    public static class HidingKeyboard extends FunKeyboard {
        /**
         * Stays -1 unless requestHideSelf is called, which tells no call apart from a call with
         * flags 0.
         */
        int hideFlags = -1;

        @Override
        public void requestHideSelf(int flags) {
            // Stores the flags without calling the superclass, so the test never depends on the
            // framework hiding the window.
            hideFlags = flags;
        }
    }

    @Test
    public void swipesSendEnterOrHide() throws Exception {
        start(HidingKeyboard.class);
        listener.swipeLeft();
        listener.swipeRight();
        listener.swipeUp();
        // Runs tasks queued on the main looper so that edits posted there reach the editor before
        // its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\n\n\n", text());
        listener.swipeDown();
        assertEquals(0, ((HidingKeyboard) service).hideFlags);
    }

    @Test
    public void keysPlayTheirClick() throws Exception {
        start(FunKeyboard.class);
        press(' ', Keyboard.KEYCODE_DONE, Keyboard.KEYCODE_DELETE, 'a');
        verify(audio).playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
        verify(audio).playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
        verify(audio).playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
        verify(audio).playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
    }
}
