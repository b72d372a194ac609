/*
 * Mutable holder for one country's name, dialling code and ISO code, filled in elsewhere.
 */
package app.loader;

/**
 * A country of the sign-up screen: its name, dialling code ("+63") and ISO code ("ph").
 */
public final class CountryInfo
{
    public String name;
    public String code;
    public String iso;
}
