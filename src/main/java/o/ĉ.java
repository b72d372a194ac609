/*
 * Parses one offer record into its name and a map from location area code to cell ids. The map is
 * built by splitting the cell string on commas and each entry on colons.
 */
package o;

import android.util.SparseArray;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A location offer of the synced account data: its name and the cells where it is offered.
 */
public final class \u0109
{
    /** Location area code to the ids of the offer's cells in that area. */
    public final SparseArray<ArrayList<Integer>> \u1d63 = new SparseArray<ArrayList<Integer>>();

    /** The offer's name. */
    public final String \u02cf;

    /** From a record {"name": ..., "cell": "operator:lac:cid[,operator:lac:cid...]"}. */
    public \u0109(JSONObject offer)
    {
        \u02cf = offer.optString("name");
        for (String cell : offer.optString("cell").split(","))
        {
            String[] parts = cell.trim().split(":");
            // Entries with fewer than three parts, such as the empty string left by an empty
            // "cell", are skipped. The first part is never read.
            if (parts.length < 3) continue;
            // A part that is not a number throws NumberFormatException out of the constructor. For
            // example, "1:40:7,1:40:9" gives 40 -> [7, 9].
            int lac = Integer.parseInt(parts[1]);
            ArrayList<Integer> ids = \u1d63.get(lac);
            if (ids == null)
            {
                ids = new ArrayList<Integer>();
                \u1d63.put(lac, ids);
            }
            ids.add(Integer.parseInt(parts[2]));
        }
    }
}
