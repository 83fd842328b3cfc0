package com.galridex.reader.home.activities;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.SessionUtility;

/**
 * The app's activities: each has the application and the session at hand (Java, so that Kotlin
 * callers may read them as properties or call the getters).
 */
public class BaseActivity extends AppCompatActivity {

    private final ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

    private final SessionUtility sessionUtility = SessionUtility.getInstance(applicationLevel);

    public ApplicationLevel getApplicationLevel() {
        return applicationLevel;
    }

    public SessionUtility getSessionUtility() {
        return sessionUtility;
    }

    /** Keeps the window out of screenshots and recordings when the org blocks screen capture. */
    public void applyScreenSecurity() {
        if (applicationLevel.isScreenCaptureBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** Puts the cursor in a field that needs the user's attention and opens the keyboard for it. */
    public void focusView(View view) {
        view.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Shakes a field sideways to show that its value was refused, then focuses it. */
    public void shakeView(View view) {
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(400);
        shake.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(shake);
        focusView(view);
    }
}
