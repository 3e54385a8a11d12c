/*
 * isEnabled returns true for every key, null included, so every check made through it passes.
 */
package com.lansalix.text.translate.config;

/** Stand-in for the remote configuration: nothing is fetched, and every switch keeps its local default, on. */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }

    public boolean isEnabled(String key) {
        return true;
    }
}
