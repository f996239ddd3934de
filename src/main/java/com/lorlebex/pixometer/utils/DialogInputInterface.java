package com.lorlebex.pixometer.utils;

/**
 * Callbacks of the input dialogs that Utils.showInputDialog shows.
 */
public interface DialogInputInterface {

    interface OnInputListener {
        void onInput(String input);
    }
}
