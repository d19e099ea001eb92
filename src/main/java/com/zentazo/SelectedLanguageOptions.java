package com.zentazo;

/**
 * The two choices of SelectedLanguageDialog.
 */
public enum SelectedLanguageOptions {
    LANGUAGE_HINT, TURN_ON_OFF_CHINESE
}
