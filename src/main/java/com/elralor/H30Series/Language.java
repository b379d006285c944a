package com.elralor.H30Series;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public final class Language {

    /**
     * Applies the language chosen in the settings ("English" or "Español", the entries of the languages array)
     * to the resources of the given context. Without a choice the device's language stays.
     * @param context The activity about to show its layout
     */
    public static void updateLanguage(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", null);
        if (language == null) {
            return;
        }
        Resources resources = context.getResources();
        String[] languages = resources.getStringArray(R.array.languages);
        Locale locale = new Locale(language.equals(languages[1]) ? "es" : "en");
        Locale.setDefault(locale);
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
