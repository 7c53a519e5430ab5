/*
 * Runs the setup screen that helps the user enable this keyboard and make it the default. Buttons
 * open the system input method settings, the input method picker and a store page. Each time the
 * window regains focus, the screen reads the system's enabled and default input method settings
 * and hides steps that are done. Once the keyboard is the default, a test layout replaces the
 * setup layout.
 */
package com.im.funkeyboard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class KeyboardSettings extends AppCompatActivity {
    /**
     * Views are filled in onCreate after setContentView; onWindowFocusChanged and the click
     * handlers read them.
     */
    Button enableKeyboard, currentKeyboard, moreApps;
    RelativeLayout mainLayout, testLayout;
    TextView step1, step2;

    /**
     * Runs whenever the window regains focus, such as on return from system settings or the
     * picker, so setup progress updates without a reload.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) { // live setup processing
        if (hasFocus) {
            String keyboard, defKeyboard;
            // Both values are settings strings naming input method components; a step counts as
            // done when the string contains ".FunKeyboard", this service's class name.
            keyboard = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
            defKeyboard = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            if (keyboard.contains(".FunKeyboard")) {
                    enableKeyboard.setVisibility(View.GONE);
                step1.setVisibility(View.GONE);
            }
            // Being the default means setup is done, so the test layout takes the place of the
            // main one.
            if (defKeyboard.contains(".FunKeyboard")) {
                    testLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                currentKeyboard.setVisibility(View.GONE);
                step2.setVisibility(View.GONE);
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.app_bar_main);
        // tabSetting looks up the toolbar, so it has to run after setContentView.
        tabSetting();

    enableKeyboard = findViewById(R.id.enableKeyboard);
    currentKeyboard = findViewById(R.id.currentKeyboard);
    moreApps = findViewById(R.id.moreApps);
    mainLayout = findViewById(R.id.mainLayout);
    testLayout = findViewById(R.id.testLayout);
    step1 = findViewById(R.id.step1);
    step2 = findViewById(R.id.step2);

    enableKeyboard.setOnClickListener(new View.OnClickListener() {
        public void onClick(View arg0) {
            // Opens the system screen that lists input methods, where this one can be switched on.
            Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    });

    currentKeyboard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                    InputMethodManager imeManager = (InputMethodManager) getApplicationContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                // The new choice is picked up by onWindowFocusChanged when the picker closes and
                // focus returns.
                imeManager.showInputMethodPicker();
            }
        });

        moreApps.setOnClickListener(new View.OnClickListener() {
            
                @Override
                public void onClick(View v) {
                    // Tries the store app's URI scheme first; if no activity handles it,
                    // ActivityNotFoundException falls back to the web page.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Studio"))); }
                    catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Studio")));
                    }
                }
            });
    }

    private void tabSetting() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // Shows an up arrow whose tap finishes this activity rather than going to a parent screen.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
