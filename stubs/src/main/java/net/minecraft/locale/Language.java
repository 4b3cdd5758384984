// Stand-in for the game's Language: the en_us texts that every assets/*/lang/en_us.json on the classpath holds.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Language {
    private static Map<String, String> texts;

    public static synchronized Map<String, String> texts() {
        if (texts == null) {
            texts = new HashMap<>();
            for (String namespace : new String[]{"minecraft", "speakepieeconomy"}) {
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

    public static String getOrDefault(String key) {
        return texts().getOrDefault(key, key);
    }

    public static boolean has(String key) {
        return texts().containsKey(key);
    }
}
