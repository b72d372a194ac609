package com.brirevio.dataeyesdk;

import android.app.Activity;
import android.os.Bundle;

import app.loader.BaseDialog;
import app.loader.DummyCancelListener;
import app.loader.ParentActivity;

/**
 * A screen with nothing of its own that shows one dialog and finishes with it: the text of the
 * extra "message" (a BlockDialog), or the string resource of the extra "message_id" (a
 * BaseDialog).
 */
public class DummyActivity extends Activity implements ParentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra("message");
        if (message != null)
        {
            ParentActivity.showMessage(this, message, true, true);
            return;
        }
        int messageId = getIntent().getIntExtra("message_id", 0);
        if (messageId == 0)
        {
            finish();
            return;
        }
        BaseDialog dialog = new BaseDialog(this, messageId, true);
        dialog.setOnCancelListener(new DummyCancelListener(this));
        dialog.show();
    }
}
