/*
 * Builds one registry from res/raw/countries on the first getInstance, under the class lock, and
 * returns the same one afterwards. The LinkedHashMap keeps the file's order for the picker. When
 * reading fails nothing is cached, so each later call tries again and returns null until one
 * succeeds.
 */
package app.loader;

import android.content.Context;
import android.util.Log;

import com.brirevio.globe.de.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * The countries of the sign-up screen by ISO code, read once from the data file res/raw/countries
 * (one "iso,dialling code,name" a line, in the order the picker lists them).
 */
public final class CountryCodeRegistry
{
    private static CountryCodeRegistry instance;

    public final LinkedHashMap<String, CountryInfo> countries = new LinkedHashMap<String, CountryInfo>();

    private CountryCodeRegistry(Context context) throws Exception
    {
        // Decoded as UTF-8 so that names with non-ASCII letters read correctly.
        BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.countries), StandardCharsets.UTF_8));
        try
        {
            for (String line; (line = in.readLine()) != null;)
            {
                // The limit of 3 keeps commas inside the name, so "XX,+1,A, B" gives the name "A,
                // B"; lines with fewer than three fields are skipped.
                String[] f = line.split(",", 3);
                if (f.length < 3) continue;
                CountryInfo c = new CountryInfo();
                c.iso = f[0].trim();
                c.code = f[1].trim();
                c.name = f[2].trim();
                // A repeated ISO code replaces the earlier entry but keeps that entry's first
                // position in the order.
                countries.put(c.iso, c);
            }
        }
        finally
        {
            in.close();
        }
    }

    /** The registry, or null when the data file cannot be read. */
    public static synchronized CountryCodeRegistry getInstance(Context context)
    {
        if (instance == null)
        {
            try
            {
                // The application context is used, so the lasting instance holds no activity.
                instance = new CountryCodeRegistry(context.getApplicationContext());
            }
            catch (Exception e)
            {
                Log.w("CountryCodeRegistry", "countries not read: " + e);
            }
        }
        return instance;
    }
}
