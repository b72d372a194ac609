/*
 * Shows a count from a posted result, but only when the code is 1 and the body is non-empty.
 * Example: a body of {"cn":12} sets the owner's count view to "12". A parse error or a missing
 * "cn" leaves the view unchanged.
 */
package app.loader;

import org.json.JSONObject;

final class CountUpdater implements Runnable
{
    private CompletionCallbackPoster callback;
    private final int code;
    private final String body;
    
    CountUpdater(CompletionCallbackPoster callback, int code, String body)
    {
      this.callback = callback;
      this.code = code;
      this.body = body;
    }
    
    public final void run()
    {
      if (this.code == 1 && this.body != null && !this.body.isEmpty()) {
        try
        {
          JSONObject json = new JSONObject(this.body);
          if (json.has("cn"))
          {
            long count = json.getLong("cn");
            this.callback.owner.countView.setText(String.format("%d", count));
          }
        }
        catch (Exception e)
        {
        }
      }
    }
}
