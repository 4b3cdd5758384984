// Stand-in for the game's EditBox: a one-line text field with a cursor, a filter, a length limit and a responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    @Nullable
    private Component hint;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorToEnd(false);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void moveCursorToEnd(boolean select) {
        setCursorPosition(value.length());
        if (!select) {
            setHighlightPos(cursorPos);
        }
    }

    private void onValueChange(String newValue) {
        if (responder != null) {
            responder.accept(newValue);
        }
    }

    /** Replaces the selection with the text, if the result passes the filter and fits. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String result = value.substring(0, start) + inserted + value.substring(end);
        if (filter.test(result)) {
            value = result;
            setCursorPosition(start + inserted.length());
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        String result = value.substring(0, from) + value.substring(to);
        if (from != to && filter.test(result)) {
            value = result;
            setCursorPosition(from);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    /**
     * Only select-all, single-character delete and plain cursor moves are handled here; the game
     * also handles copy, cut, paste, word jumps with Control, and Shift with the cursor keys to
     * extend the selection.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (keyCode) {
            case 65 -> {
                if (Screen.hasControlDown()) {
                    moveCursorToEnd(false);
                    setHighlightPos(0);
                    return true;
                }
                return false;
            }
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> setCursorPosition(cursorPos + 1);
            case 263 -> setCursorPosition(cursorPos - 1);
            case 268 -> setCursorPosition(0);
            case 269 -> setCursorPosition(value.length());
            default -> {
                return false;
            }
        }
        if (keyCode >= 262) {
            setHighlightPos(cursorPos);
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    /**
     * The cursor always goes to the end here; the game moves it to the character under the mouse.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (isMouseOver(mouseX, mouseY) && button == 0) {
            moveCursorToEnd(false);
            return true;
        }
        return false;
    }

    /**
     * Draws only the text, whole, with no border, cursor, selection or horizontal scrolling,
     * unlike the game.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, x, y, 0x808080);
        } else {
            graphics.drawString(font, value, x, y, isEditable ? textColor : textColorUneditable);
        }
    }
}
