package app.loader;

import android.view.View;

/**
 * Sets mode 2 before applyMode runs, then redraws the services and the action bar.
 */
final class ModeTwoClickListener implements View.OnClickListener {
    private HostActivity host;
    
    ModeTwoClickListener(HostActivity _host) {
        host = _host;
    }
    
    @Override
    public final void onClick(View v) {
        host.mode = 2;
        HostActivity.applyMode(host);
            
        host.showServices();
        
        host.updateActionBar();
    }
}
