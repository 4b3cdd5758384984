// Stand-in for the game's Language: the en_us texts of the game's namespace and of each mod the host constructed.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Language {
    /** The game's own namespace, then that of each mod the host constructed. */
    private static final Set<String> namespaces = new LinkedHashSet<>(List.of("minecraft"));
    private static Map<String, String> texts;

    public static synchronized void addNamespace(String namespace) {
        namespaces.add(namespace);
        texts = null;
    }

    public static synchronized Map<String, String> texts() {
        if (texts == null) {
            texts = new HashMap<>();
            for (String namespace : namespaces) {
                load("assets/" + namespace + "/lang/en_us.json");
            }
        }
        return texts;
    }

    private static void load(String resource) {
        try {
            Enumeration<URL> urls = Language.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        texts.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    /**
     * This is static here, where the game calls it on Language.getInstance(); a key with no text
     * comes back as itself in both.
     */
    public static String getOrDefault(String key) {
        return texts().getOrDefault(key, key);
    }
}
