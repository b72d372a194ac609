/*
 * Checks that AdMobExtras keeps its own copy of the bundle it is given, and that it returns null
 * for a null bundle.
 */
package app.loader;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AdMobExtrasTest {

    @Test
    public void copiesItsBundle() {
        Bundle given = new Bundle();
        given.putString("k", "v");
        AdMobExtras extras = new AdMobExtras(given);
        // A change to the original bundle after construction must not show through getExtras,
        // which still gives "v".
        given.putString("k", "changed");
        assertEquals("v", extras.getExtras().getString("k"));
        assertNull(new AdMobExtras(null).getExtras());
    }
}
