/*
 * Checks the setup screen under Robolectric. setUp enables another input method and makes it the
 * default, swaps in a mock InputMethodManager, then builds the activity and gives it window focus.
 * Tests click its buttons and inspect the started intents or the mock, or they change the settings
 * and refocus the window to see which steps show. The last test types into the screen's test field
 * through a separately built keyboard service.
 */
package com.im.funkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsTest {
    /**
     * Component ids in the package/.Class form that secure settings store; FUN names this app's
     * keyboard service.
     */
    private static final String OTHER = "com.example.latin/.LatinIME";
    private static final String FUN = "com.im.funkeyboard/.FunKeyboard";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver settings = app.getContentResolver();
    private final InputMethodManager imm = mock(InputMethodManager.class);
    private KeyboardSettings activity;

    @Before
    public void setUp() {
        // ENABLED_INPUT_METHODS holds a colon-separated list, so the focus test appends FUN after
        // a colon to enable it alongside OTHER.
        Settings.Secure.putString(settings, Settings.Secure.ENABLED_INPUT_METHODS, OTHER);
        Settings.Secure.putString(settings, Settings.Secure.DEFAULT_INPUT_METHOD, OTHER);
        // Registered before the activity is built so that the picker request in
        // chooseShowsTheInputMethodPicker reaches the mock.
        shadowOf(app).setSystemService(Context.INPUT_METHOD_SERVICE, imm);
        activity = Robolectric.buildActivity(KeyboardSettings.class).setup().get();
        // The steps are recomputed when the window gains focus, so setUp and each settings change
        // call this by hand.
        activity.onWindowFocusChanged(true);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void manifestDeclaresTheLauncherAndTheInputMethod() {
        PackageManager pm = app.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setPackage limits the launcher lookup to this app's own activities.
        ResolveInfo screen = pm.resolveActivity(launcher.setPackage(app.getPackageName()), 0);
        assertEquals(KeyboardSettings.class.getName(), screen.activityInfo.name);
        Intent im = new Intent("android.view.InputMethod").setPackage(app.getPackageName());
        // GET_META_DATA is required for metaData to be filled in; its android.view.im entry must
        // point at the method XML resource.
        ResolveInfo keyboard = pm.queryIntentServices(im, PackageManager.GET_META_DATA).get(0);
        assertEquals(FunKeyboard.class.getName(), keyboard.serviceInfo.name);
        assertEquals("android.permission.BIND_INPUT_METHOD", keyboard.serviceInfo.permission);
        assertEquals(R.xml.method, keyboard.serviceInfo.metaData.getInt("android.view.im"));
    }

    @Test
    public void toolbarIsTheActionBarAndItsArrowCloses() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(toolbar.getTitle(), bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Every ImageButton child is clicked, which includes the up arrow shown by
        // DISPLAY_HOME_AS_UP.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enableOpensInputMethodSettingsInANewTask() {
        click(R.id.enableKeyboard);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void chooseShowsTheInputMethodPicker() {
        click(R.id.currentKeyboard);
        verify(imm).showInputMethodPicker();
    }

    @Test
    public void moreAppsOpensTheStoreOrElseTheWebPage() {
        // With activity checks off, the store link is recorded as started even though no activity
        // resolves it.
        click(R.id.moreApps);
        assertEquals("market://search?q=pub:Sample+Studio",
                shadowOf(activity).getNextStartedActivity().getDataString());
        String page = "http://play.google.com/store/apps/developer?id=Sample+Studio";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With checks on, Robolectric throws ActivityNotFoundException for an intent that no
        // activity resolves. The store link therefore fails, and the screen falls back to the web
        // page, which the fake browser resolves.
        shadowOf(app).checkActivities(true);
        click(R.id.moreApps);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void focusShowsTheStepsStillToDo() {
        // With only OTHER enabled, step 1 and the main layout show and the test layout stays
        // hidden.
        assertEquals(View.VISIBLE, shown(R.id.step1));
        assertEquals(View.VISIBLE, shown(R.id.mainLayout));
        assertEquals(View.GONE, shown(R.id.testLayout));
        // Once FUN is enabled, step 1 and its enable button hide and step 2 shows, while the test
        // layout stays hidden.
        Settings.Secure.putString(settings, Settings.Secure.ENABLED_INPUT_METHODS, OTHER + ":" + FUN);
        activity.onWindowFocusChanged(true);
        assertEquals(View.GONE, shown(R.id.step1));
        assertEquals(View.GONE, shown(R.id.enableKeyboard));
        assertEquals(View.VISIBLE, shown(R.id.step2));
        assertEquals(View.GONE, shown(R.id.testLayout));
        // Making FUN the default finishes both steps: the test layout replaces the main layout,
        // and the choose button and step 2 hide.
        Settings.Secure.putString(settings, Settings.Secure.DEFAULT_INPUT_METHOD, FUN);
        activity.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, shown(R.id.testLayout));
        assertEquals(View.GONE, shown(R.id.mainLayout));
        assertEquals(View.GONE, shown(R.id.currentKeyboard));
        assertEquals(View.GONE, shown(R.id.step2));
    }

    @Test
    public void theKeyboardTypesIntoTheTestField() throws Exception {
        Settings.Secure.putString(settings, Settings.Secure.DEFAULT_INPUT_METHOD, FUN);
        activity.onWindowFocusChanged(true);
        // The test field is the first child of the test layout, which shows only once FUN is the
        // default.
        EditText field = (EditText) ((RelativeLayout) activity.findViewById(R.id.testLayout)).getChildAt(0);
        // This service is built directly rather than by the framework, then bound to the field the
        // same way FunKeyboardTest binds its editor.
        FunKeyboard keyboard = Robolectric.buildService(FunKeyboard.class).create().get();
        FunKeyboardTest.startInput(keyboard, field);
        KeyboardView.OnKeyboardActionListener keys =
                FunKeyboardTest.listenerOf((KeyboardView) keyboard.onCreateInputView());
        for (char c : "hey".toCharArray()) {
            keys.onKey(c, new int[] {c});
        }
        // Same alternating pattern as in FunKeyboardTest: hey becomes hEy.
        assertEquals("hEy", field.getText().toString());
    }
}
