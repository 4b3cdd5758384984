// Part of the host stand-in: the README's start. Starts the game with the mods on the classpath, creates a world, logs one player in, and prints what loaded.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        Game game = Game.start(gameDir);
        for (Registry<?> registry : BuiltInRegistries.ALL) {
            printModEntries(registry);
        }
        System.out.println("payloads:");
        PayloadRegistrar.REGISTERED.forEach((id, registration) ->
                System.out.println("  " + id + (registration.toServer() ? " (to server)" : " (to client)")));
        System.out.println("menu screens:");
        for (ResourceLocation id : BuiltInRegistries.MENU.keySet()) {
            MenuType<?> type = BuiltInRegistries.MENU.get(id);
            System.out.println("  " + id + (MenuScreens.has(type) ? " -> screen bound" : " -> no screen"));
        }
        System.out.println("config files in " + FMLPaths.CONFIGDIR.get() + ":");
        try (Stream<Path> files = Files.list(FMLPaths.CONFIGDIR.get())) {
            files.sorted().forEach(file -> System.out.println("  " + file.getFileName()));
        }
        game.createWorld("New World", 12345L);
        Game.Hands player = game.login("Dev");
        System.out.println("player " + player.player.getName().getString() + " logged in; the client received:");
        player.minecraft.receivedPayloads().forEach(payload -> System.out.println("  " + payload));
    }

    private static void printModEntries(Registry<?> registry) {
        long count = registry.keySet().stream().filter(id -> !id.getNamespace().equals("minecraft")).count();
        System.out.println(registry.key().location().getPath() + " (" + count + "):");
        registry.keySet().stream()
                .filter(id -> !id.getNamespace().equals("minecraft"))
                .forEach(id -> System.out.println("  " + id));
    }
}
