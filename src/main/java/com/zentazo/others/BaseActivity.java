package com.zentazo.others;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a subclass when the soft keyboard takes room from the window and when it gives it back.
 * The window must resize for the keyboard (adjustResize), so the root view shrinks while it shows.
 */
public class BaseActivity extends AppCompatActivity {
    private View rootLayout;
    private boolean keyboardShown = false;

    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The room the root lacks against the whole window. Status and navigation bars take
            // less than 15 % of it; a keyboard takes more.
            int windowHeight = rootLayout.getRootView().getHeight();
            int keyboardHeight = windowHeight - rootLayout.getHeight();
            boolean shown = keyboardHeight > windowHeight * 0.15;
            if (shown != keyboardShown) {
                keyboardShown = shown;
                if (shown) {
                    onShowKeyboard(keyboardHeight);
                } else {
                    onHideKeyboard();
                }
            }
        }
    };

    protected void onShowKeyboard(int keyboardHeight) {
    }

    protected void onHideKeyboard() {
    }

    protected void attachKeyboardListeners(View root) {
        rootLayout = root;
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rootLayout != null) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }
}
