/*
 * Shows the lifestyle eligibility message as a long toast on each click, taking the string and the
 * activity from the fragment at click time.
 */
package app.loader;

import android.view.View;
import android.widget.Toast;

import com.brirevio.globe.de.R;

final class EligibilityToastListener
    implements View.OnClickListener
{

    private LifestyleFragment fragment;

    EligibilityToastListener(LifestyleFragment lifestyleFragment)
    {
        fragment = lifestyleFragment;
    }

    public final void onClick(View view)
    {
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.lifestyle_eligibility_message), Toast.LENGTH_LONG).show();
    }
}
