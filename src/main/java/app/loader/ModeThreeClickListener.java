package app.loader;

import android.view.View;

/**
 * Sets mode 3 before applyMode runs, then redraws the services and the action bar.
 */
final class ModeThreeClickListener implements View.OnClickListener {
    private HostActivity host;
    
    ModeThreeClickListener(HostActivity _host) {
        host = _host;
    }
    
    @Override
    public final void onClick(View v) {
        host.mode = 3;
        HostActivity.applyMode(host);
            
        host.showServices();
        
        host.updateActionBar();
    }
}
