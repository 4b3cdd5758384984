package net.brilavel.vending.pricing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;
import net.brilavel.vending.BrilaVelVendingMod;

public final class PriceBaseStore {
    private static final String FILE_NAME = "speakepieeconomy-price-bases.txt";
    private static final String DOLLAR_SECTION = "[dollar_bases]";
    private static final String SNAPSHOT_SECTION = "[display_snapshot]";

    private PriceBaseStore() {
    }

    public static State load() {
        Path path = path();
        if (!Files.exists(path)) {
            return State.EMPTY;
        }
        List<String> dollarBases = new ArrayList<>();
        List<String> displaySnapshot = new ArrayList<>();
        List<String> active = dollarBases;
        try {
            for (String rawLine : Files.readAllLines(path)) {
                String line = rawLine.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (DOLLAR_SECTION.equalsIgnoreCase(line)) {
                    active = dollarBases;
                } else if (SNAPSHOT_SECTION.equalsIgnoreCase(line)) {
                    active = displaySnapshot;
                } else if (line.contains("=") && line.contains(":")) {
                    active.add(line);
                }
            }
        } catch (IOException exception) {
            BrilaVelVendingMod.LOGGER.warn("Could not read {}", FILE_NAME, exception);
            return State.EMPTY;
        }
        return new State(List.copyOf(dollarBases), List.copyOf(displaySnapshot));
    }

    public static void save(List<? extends String> dollarBases, List<? extends String> displaySnapshot) {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            List<String> lines = new ArrayList<>(dollarBases.size() + displaySnapshot.size() + 8);
            lines.add("# Internal BrilaVel Economy price lock. Do not edit unless you know exactly why.");
            lines.add("# tradeable_items in the TOML is the only public price list.");
            lines.add(DOLLAR_SECTION);
            dollarBases.forEach(value -> lines.add(value.toString()));
            lines.add("");
            lines.add(SNAPSHOT_SECTION);
            displaySnapshot.forEach(value -> lines.add(value.toString()));
            Files.write(path, lines);
        } catch (IOException exception) {
            BrilaVelVendingMod.LOGGER.warn("Could not write {}", FILE_NAME, exception);
        }
    }

    public static void saveIfMissingOrEmpty(List<? extends String> dollarBases, List<? extends String> displaySnapshot) {
        State state = load();
        // load gives the shared EMPTY state for a file that exists only when reading it failed;
        // that file is kept rather than overwritten.
        if (state == State.EMPTY && Files.exists(path())) {
            return;
        }
        if (state.dollarBases().isEmpty() && !dollarBases.isEmpty()) {
            save(dollarBases, displaySnapshot);
        }
    }

    private static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    public record State(List<String> dollarBases, List<String> displaySnapshot) {
        private static final State EMPTY = new State(List.of(), List.of());
    }
}
