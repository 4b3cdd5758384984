// Stand-in for the game's Component: chat text, literal or translated through the en_us texts.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The whole text with translations and arguments filled in, as a player reads it. */
    String getString();

    MutableComponent copy();
}
