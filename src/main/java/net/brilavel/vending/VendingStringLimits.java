/*
 * Holds fixed upper bounds on the lengths of config item ids, TeleStation names, player names and
 * the ATM note, action and amount strings.
 */
package net.brilavel.vending;

/**
 * Shared maximum string lengths.
 */
public final class VendingStringLimits {
    public static final int CONFIG_ITEM_ID = 128;
    public static final int TELESTATION_NAME = 128;
    public static final int PLAYER_NAME = 64;
    public static final int ATM_NOTE = 256;
    public static final int ATM_ACTION = 32;
    public static final int ATM_AMOUNT = 64;

    private VendingStringLimits() {
    }
}
