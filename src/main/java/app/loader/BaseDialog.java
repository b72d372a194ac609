/*
 * Builds one layout, dialog_base, for three kinds of message. The private constructor inflates it
 * and makes OK dismiss; each public constructor fills the text lines and hides those left null. On
 * a ParentActivity host, the prompt constructor replaces OK's listener and shows Cancel. It shows
 * the settings button only while usage access is missing. The static helpers record a visit to the
 * usage-access settings, in the analytics log and as a time in the default preferences.
 */
package app.loader;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brirevio.globe.de.R;

/**
 * The app's message dialog: a message with an optional title, or the lines of a diagnostic
 * result. OK closes it (DismissClickListener); on a ParentActivity host the prompts also close
 * the host with a result (DialogButtonListener). A prompt to start the service offers the
 * usage-access settings while the app lacks usage access (UsageAccessClickListener).
 */
public class BaseDialog extends Dialog
{
    /**
     * Key in the default shared preferences for the time, in ms, of the last visit.
     */
    static final String PREF_USAGE_ACCESS_ASKED = "lf.de.usage_access_asked";

    private final View view;

    /** A prompt; closeHost finishes a ParentActivity host when a button is pressed. */
    public BaseDialog(Activity activity, int message, boolean closeHost)
    {
        // The private constructor has already set OK to dismiss; that listener is replaced below
        // only on a ParentActivity host.
        this(activity);
        text(R.id.dlgMessage, activity.getString(message));
        if (activity instanceof ParentActivity)
        {
            ParentActivity host = (ParentActivity) activity;
            // Both buttons get a DialogButtonListener, and its last argument tells OK (true) from
            // Cancel (false).
            view.findViewById(R.id.dlgOk).setOnClickListener(new DialogButtonListener(this, closeHost, host, true));
            view.findViewById(R.id.dlgCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dlgCancel).setOnClickListener(new DialogButtonListener(this, closeHost, host, false));
        }
        // Checked once at construction, so the button stays even if access is granted while the
        // dialog is open.
        if (!hasUsageAccess(activity))
        {
            view.findViewById(R.id.dlgSettings).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dlgSettings).setOnClickListener(new UsageAccessClickListener(this));
        }
    }

    /** A message with a title; -1 for none. */
    public BaseDialog(Activity activity, int title, int message)
    {
        this(activity);
        // -1 becomes null, which hides the title line in text.
        text(R.id.dlgTitle, title == -1 ? null : activity.getString(title));
        text(R.id.dlgMessage, activity.getString(message));
    }

    /** A diagnostic result; lines left null are not shown. */
    public BaseDialog(Activity activity, String problem, String suggestion, String resolution, String contact)
    {
        this(activity);
        text(R.id.dlgMessage, problem);
        text(R.id.dlgLine2, suggestion);
        text(R.id.dlgLine3, resolution);
        text(R.id.dlgLine4, contact);
    }

    private BaseDialog(Activity activity)
    {
        super(activity);
        // Requested before any content is set; the layout brings its own title line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = View.inflate(activity, R.layout.dialog_base, null);
        view.findViewById(R.id.dlgOk).setOnClickListener(new DismissClickListener(this));
        setContentView(view);
    }

    private void text(int id, String text)
    {
        TextView v = (TextView) view.findViewById(id);
        v.setText(text);
        // Null hides the line with GONE, so the line takes no space.
        v.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    static boolean hasUsageAccess(Context context)
    {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // A missing AppOpsManager counts as access granted; otherwise only MODE_ALLOWED counts, so
        // a default or denied mode shows the settings button.
        return ops == null || ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** The usage-access settings were opened from this dialog. */
    static void onUsageAccessOpened(BaseDialog dialog)
    {
        // Records the event under the label usage_access with code 1, through
        // AnalyticsLogger.record to the log.
        ServiceLocator.getAnalyticsLogger(dialog.getContext()).record("usage_access", 1);
    }

    /** Keeps when the user was last sent to the usage-access settings. */
    static void recordUsageAccess(BaseDialog dialog, Context context)
    {
        // Only the latest time is kept, since each call overwrites it; apply saves it to disk
        // later.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_USAGE_ACCESS_ASKED, System.currentTimeMillis()).apply();
    }
}
