/*
 * Plain data holder with public mutable fields and no behaviour; unset ints stay 0 and unset
 * Strings stay null.
 */
package app.loader;

public final class OfferInfo {
    public int id;
    public int type;
    public int price;
    
    public String category;
    public String name;
    public String title;
    public String description;
    public String code;
    public String status;
    public String imageUrl;
    public String terms;
}
