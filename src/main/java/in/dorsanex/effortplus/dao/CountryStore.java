package in.dorsanex.effortplus.dao;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The country names offered by country fields and spinners: every ISO country in English, sorted.
 * Each call returns a new list, since callers put a placeholder at its head.
 */
public class CountryStore {
    private static CountryStore instance;
    private final List<String> names = new ArrayList<>();

    private CountryStore() {
        for (String code : Locale.getISOCountries()) {
            names.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
        }
        Collections.sort(names);
    }

    public static synchronized CountryStore getInstance(Context context) {
        if (instance == null) {
            instance = new CountryStore();
        }
        return instance;
    }

    public List<String> getCountryNames() {
        return new ArrayList<>(names);
    }
}
