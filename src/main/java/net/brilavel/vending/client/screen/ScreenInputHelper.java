/*
 * Routes key and character input to whichever of the given edit boxes is visible and focused, and
 * reports whether the input was consumed so the calling screen can fall back to its default
 * handling.
 */
package net.brilavel.vending.client.screen;

import net.minecraft.client.gui.components.EditBox;
import net.brilavel.vending.currency.CurrencyHelper;

final class ScreenInputHelper {
    private static final int ESCAPE_KEY = 256;

    private ScreenInputHelper() {
    }

    static boolean keyPressed(int keyCode, int scanCode, int modifiers, EditBox... boxes) {
        // Escape is never consumed, so the screen can still close while a box has focus.
        if (keyCode == ESCAPE_KEY) return false;
        EditBox box = focusedBox(boxes);
        if (box == null) return false;
        // This returns true even if the box ignores the key, so a focused box swallows every key
        // except Escape.
        box.keyPressed(keyCode, scanCode, modifiers);
        return true;
    }

    static boolean charTyped(char codePoint, int modifiers, EditBox... boxes) {
        EditBox box = focusedBox(boxes);
        if (box == null) return false;
        box.charTyped(codePoint, modifiers);
        return true;
    }

    /**
     * Only active in pound mode: a space types the '.' separator, and a single
     * shillings digit typed at the end of the value is followed by a '.'
     * automatically.
     */
    static boolean charTypedCurrency(char codePoint, int modifiers, EditBox... boxes) {
        // Returning false lets the caller use ordinary charTyped outside pound mode.
        if (CurrencyHelper.currentMode() != CurrencyHelper.CurrencyMode.POUND) return false;
        EditBox box = focusedBox(boxes);
        if (box == null) return false;
        if (codePoint == ' ') {
            box.charTyped('.', modifiers);
            return true;
        }
        // This is checked before typing, because typing moves the cursor.
        boolean appending = box.getCursorPosition() == box.getValue().length();
        box.charTyped(codePoint, modifiers);
        if (appending && Character.isDigit(codePoint) && shouldAutoAdvancePoundPart(box.getValue())) {
            box.charTyped('.', modifiers);
        }
        return true;
    }

    private static boolean shouldAutoAdvancePoundPart(String value) {
        int firstDot = value.indexOf('.');
        // It requires exactly one dot: "12" then "5" gives "12.5", whose single shillings digit
        // adds a dot to make "12.5."; "12.15" and "1.2.3" get nothing.
        if (firstDot < 0 || value.indexOf('.', firstDot + 1) >= 0) return false;
        String shillings = value.substring(firstDot + 1);
        return shillings.length() == 1 && Character.isDigit(shillings.charAt(0));
    }

    private static EditBox focusedBox(EditBox... boxes) {
        for (EditBox box : boxes) {
            // The first match in argument order wins, and null entries are skipped.
            if (box != null && box.isVisible() && box.isFocused()) return box;
        }
        return null;
    }
}
