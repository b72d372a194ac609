package app.loader;

import android.view.View;

/**
 * Sets mode 1 before applyMode runs, then redraws the services and the action bar.
 */
final class ModeOneClickListener implements View.OnClickListener {
    private HostActivity host;
    
    ModeOneClickListener(HostActivity _host) {
        host = _host;
    }
    
    @Override
    public final void onClick(View v) {
        host.mode = 1;
        HostActivity.applyMode(host);
            
        host.showServices();
        
        host.updateActionBar();
    }
}
