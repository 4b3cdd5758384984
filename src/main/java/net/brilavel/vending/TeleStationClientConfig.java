/*
 * Defines the client-side "telestation" config section, which controls whether TeleStation travel
 * in integrated singleplayer advances world time and how many ticks each block adds. At 1.0, 250
 * blocks add 250 ticks, and at 0.5 they add 125. The static block assigns both values before
 * building SPEC, and the private constructor blocks instantiation.
 */
package net.brilavel.vending;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TeleStationClientConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue SKIP_TIME_IN_SINGLEPLAYER;
    public static final ModConfigSpec.DoubleValue TIME_TICKS_PER_BLOCK;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("telestation");
        SKIP_TIME_IN_SINGLEPLAYER = builder
                .comment("Only affects integrated singleplayer worlds. When true, TeleStation travel adds world time based on travel distance.")
                .define("skip_time_in_singleplayer", true);
        TIME_TICKS_PER_BLOCK = builder
                .comment("World time ticks added per block traveled by TeleStation in singleplayer. 1.0 means 1000 blocks adds 1000 ticks.")
                .defineInRange("time_ticks_per_block", 1.0D, 0.0D, 1_000_000.0D);
        builder.pop();
        SPEC = builder.build();
    }

    private TeleStationClientConfig() {
    }
}
