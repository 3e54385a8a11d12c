/*
 * Holds a fixed list of two languages and the chosen source and target, stored as indices into
 * that list in the app_state preferences. Service addresses and keys are string resources, read
 * again on each call. Every method other than getInstance, getLanguages and
 * getCloudSpeechLanguages needs TranslateApp's context, so it must run after the application has
 * started.
 */
package com.lansalix.text.translate.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansalix.text.translate.R;
import com.lansalix.text.translate.TranslateApp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The languages the translate service offers, the chosen source and target (kept across launches), the services'
 * addresses and keys (settings in res/values/settings.xml).
 */
public class AppState {
    private static final AppState instance = new AppState();
    /**
     * Arrays.asList gives a fixed-size list, and 0 and 1 are the only indices it accepts.
     */
    private final List<LanguageEntry> languages = Arrays.asList(
            new LanguageEntry("English", "eng", "en-US"),
            new LanguageEntry("Español", "spa", "es-ES"));
    private final Map<String, String> cloudSpeechLanguages = new HashMap<>();

    /**
     * Fills the locale-to-name map once, for example en-US to English.
     */
    private AppState() {
        for (LanguageEntry language : languages) {
            cloudSpeechLanguages.put(language.getLocale(), language.getName());
        }
    }

    public static AppState getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return TranslateApp.getContext().getSharedPreferences("app_state", Context.MODE_PRIVATE);
    }

    private static String setting(int id) {
        return TranslateApp.getContext().getString(id);
    }

    public List<LanguageEntry> getLanguages() {
        return languages;
    }

    public int getSourceLangIndex() {
        // The defaults, 0 for the source and 1 for the target, give English to Español before any
        // choice is made.
        return prefs().getInt("source_lang", 0);
    }

    public void setSourceLangIndex(int index) {
        // apply writes to disk later, but the next getInt already returns the new index.
        prefs().edit().putInt("source_lang", index).apply();
    }

    public int getTargetLangIndex() {
        return prefs().getInt("target_lang", 1);
    }

    public void setTargetLangIndex(int index) {
        prefs().edit().putInt("target_lang", index).apply();
    }

    /** The service translates from the source to the target language named in the address. */
    public String getTranslateUrl() {
        // With the defaults this is the server address followed by translate/eng/spa; a stored
        // index outside the list makes get throw.
        return setting(R.string.server_url) + "translate/" + languages.get(getSourceLangIndex()).getCode() + "/"
                + languages.get(getTargetLangIndex()).getCode();
    }

    public String getOcrUrl() {
        return setting(R.string.server_url) + "ocr";
    }

    /**
     * This and getCloudSpeechLanguage both return the source language's locale, for example en-US.
     */
    public String getRecognizerLanguage() {
        return languages.get(getSourceLangIndex()).getLocale();
    }

    public String getCloudSpeechLanguage() {
        return languages.get(getSourceLangIndex()).getLocale();
    }

    /** Locale to name, for the languages the cloud speech service recognizes. */
    public Map<String, String> getCloudSpeechLanguages() {
        return cloudSpeechLanguages;
    }

    public String getAppKey() {
        return setting(R.string.app_key);
    }

    public String getSecretId() {
        return setting(R.string.secret_id);
    }

    public String getSecretKey() {
        return setting(R.string.secret_key);
    }

    public String getAccessToken() {
        return setting(R.string.access_token);
    }

    public String getSpeechSubscriptionKey() {
        return setting(R.string.speech_subscription_key);
    }

    public static class LanguageEntry {
        private final String name;
        private final String code;
        private final String locale;

        LanguageEntry(String name, String code, String locale) {
            this.name = name;
            this.code = code;
            this.locale = locale;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public String getLocale() {
            return locale;
        }
    }
}
