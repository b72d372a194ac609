/*
 * Flips the static ExpandState.expanded flag, which every ExpandState shares. It then shows the
 * collapse icon when now expanded or the expand icon when collapsed, and asks the owner to update.
 */
package app.loader;

import android.view.View;
import android.widget.ImageView;

import com.brirevio.globe.de.R;

final class ExpandToggleListener2 implements View.OnClickListener
{
    private ExpandState owner;
    private final ImageView imageView;

    ExpandToggleListener2(ExpandState owner, ImageView imageView)
    {
      this.owner = owner;
      this.imageView = imageView;
    }
    
    public final void onClick(View v)
    {
        ExpandState.expanded = !ExpandState.expanded;
        this.imageView.setImageResource(ExpandState.expanded ? R.drawable.collapse : R.drawable.expand);
        owner.update();
    }
}
