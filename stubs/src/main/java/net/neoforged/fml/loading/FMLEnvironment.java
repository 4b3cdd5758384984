// Stand-in for NeoForge's FMLEnvironment: this host is always the client distribution.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
}
