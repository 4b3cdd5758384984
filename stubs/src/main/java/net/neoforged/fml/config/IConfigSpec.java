// Stand-in for NeoForge's IConfigSpec: a config's layout, which the loader loads from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file, corrects each missing or invalid value to its default, and writes it back. */
    void load(Path file);
}
