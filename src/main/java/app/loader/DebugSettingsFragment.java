/*
 * Builds the debug settings screen and runs a connection diagnosis from it. onCreate loads the
 * preference XML, keeps the diagnostic entry only when the "f.diagnostic" feature is enabled, and
 * removes the logcat entry. A click listener on the diagnostic entry is given this fragment.
 * runDiagnostics is a static entry point that shows an error dialog and stops when the VPN is not
 * running or no network is available; otherwise it starts DiagnosticTask. The task shows a
 * non-cancelable progress dialog, fills its message fields on a background thread, then replaces
 * the progress dialog with a BaseDialog built from those fields.
 */
package app.loader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

public final class DebugSettingsFragment extends PreferenceFragment
{
	/**
	 * Everything after loading the XML needs the hosting activity, so when getActivity() returns
	 * null the screen keeps every entry from the XML, including the logcat entry.
	 */
	public final void onCreate(final Bundle bundle)
	{
		super.onCreate(bundle);
		this.addPreferencesFromResource(R.xml.settings_debug);
		final Activity activity = this.getActivity();
		if (activity != null)
		{
			// The shared state manager is set to state 3 here, and runDiagnostics sets the same
			// value again when a diagnosis starts.
			ServiceLocator.getStateManager(activity).setState(3);
			final Preference preference = this.findPreference("pref_diagnostic");
			// With the feature off, the entry is removed from the "pref_lf_debug" category rather
			// than hidden, so findPreference("pref_diagnostic") returns null afterwards.
			if (VpnManager.isFeatureEnabled("f.diagnostic"))
			{
				preference.setOnPreferenceClickListener(new PreferenceClickListener(this));
			}
			else
			{
				((PreferenceCategory) this.findPreference("pref_lf_debug")).removePreference(preference);
			}
			// The logcat entry is removed whatever the feature flags say.
			final Preference logcatPreference = this.findPreference("pref_logcat_debug");
			((PreferenceCategory) this.findPreference("pref_lf_debug")).removePreference(logcatPreference);
		}
	}

	/**
	 * The two guards run in order: a stopped VPN is reported before a missing network, and either
	 * one returns without starting the task. Neither error dialog can be dismissed by touching
	 * outside it.
	 */
	static void runDiagnostics(final DebugSettingsFragment fragment)
	{
		ServiceLocator.getStateManager(fragment.getActivity()).setState(3);
		if (!VpnManager.isRunning())
		{
			Log.e("SettingsFragment", "VPN not started");
			final Dialog dialog = new BaseDialog(fragment.getActivity(), R.string.start_service_for_diagnostics, true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			return;
		}
		if (!NetworkMonitor.isNetworkAvailable())
		{
			Log.e("SettingsFragment", "No network connection");
			// This is the same constructor that onPostExecute uses, with the problem and
			// suggestion texts set and the resolution and contact texts null.
			final Dialog dialog = new BaseDialog(fragment.getActivity(), fragment.getString(R.string.diag_result_problem_no_connection),
					fragment.getString(R.string.diag_result_suggestion_enable_network), null, null);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			return;
		}
		// fragment.new binds the inner task to this fragment instance. The argument 0L is passed
		// to doInBackground, which does not read it.
		fragment.new DiagnosticTask().execute(0L);
	}

	/**
	 * The class is inner (non-static), so the constructor can capture the enclosing fragment. An
	 * AsyncTask instance can run only once, so each diagnosis needs a new task.
	 */
	final class DiagnosticTask extends AsyncTask<Object, Integer, Object>
	{
		private long pVpnErrorFlag;
		private long dataConnectionErrorFlag;
		private int id;
		/**
		 * doInBackground writes the message fields and onPostExecute reads them. AsyncTask orders
		 * the two calls, so no extra locking is needed. Any field left null is passed to
		 * BaseDialog as null.
		 */
		private String problemTitle;
		private String problemMessage;
		private String suggestionMessage;
		private String resolutionMessage;
		private String contactMessage;
		/**
		 * The constructor creates this holder with the task, and doInBackground registers it with
		 * the analytics dispatcher.
		 */
		private DialogStateHolder diagnosticsListener;
		/**
		 * This field is created in onPreExecute and dismissed in onPostExecute, so it is null
		 * until onPreExecute has run.
		 */
		ProgressDialog progress;
		private DebugSettingsFragment fragment;

		private DiagnosticTask()
		{
			super();
			this.fragment = DebugSettingsFragment.this;
			this.pVpnErrorFlag = 0L;
			this.dataConnectionErrorFlag = 0L;
			this.id = 0;
			this.problemTitle = null;
			this.problemMessage = null;
			this.suggestionMessage = null;
			this.resolutionMessage = null;
			this.contactMessage = null;
			this.diagnosticsListener = new DialogStateHolder(this);
		}

		/**
		 * This runs on the UI thread before doInBackground. setCancelable(false) stops the Back
		 * key from closing the dialog; the Cancel button is wired to a DialogDismissListener
		 * holding this task.
		 */
		protected final void onPreExecute()
		{
			super.onPreExecute();
			this.progress = new ProgressDialog(this.fragment.getActivity());
			this.progress.setMessage(this.fragment.getString(R.string.diag_progress));
			this.progress.setCancelable(false);
			this.progress.setButton(ProgressDialog.BUTTON_NEGATIVE, this.fragment.getString(R.string.action_cancel), new DialogDismissListener(this));
			this.progress.show();
		}

		/**
		 * This runs off the UI thread. It registers the listener, then picks one message set from
		 * the chain. As written, problemMessage gets the "no problem" text and the other three
		 * fields stay null. The 0L result goes to onPostExecute, which ignores it.
		 */
		protected final Object doInBackground(final Object... params)
		{
			ServiceLocator.getAnalyticsLogger(this.fragment.getActivity()).dispatcher.addListener(this.diagnosticsListener);
			// every check is disabled, so only the first result is ever reported
			if (0L == 0L)
			{
				this.problemMessage = this.fragment.getString(R.string.diag_result_problem_none);
			}
			else if (0L != 0L)
			{
				// Each later branch follows one pattern: a problem text, then either a suggestion
				// (on some branches with a contact text too) or the "resolution ok" text.
				this.problemMessage = this.fragment.getString(R.string.diag_result_problem_vpn_off);
				if (0L != 0L)
				{
					this.suggestionMessage = this.fragment.getString(R.string.diag_result_suggestion_turn_on_vpn);
				}
				else
				{
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			else if (0L != 0L)
			{
				this.problemMessage = this.fragment.getString(R.string.diag_result_problem_time_offset);
				if (0L != 0L)
				{
					this.suggestionMessage = this.fragment.getString(R.string.diag_result_suggestion_correct_time);
				}
				else
				{
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			else if (0L != 0L)
			{
				this.problemMessage = this.fragment.getString(R.string.diag_result_problem_no_connection);
				if (0L != 0L)
				{
					this.suggestionMessage = this.fragment.getString(R.string.diag_result_suggestion_enable_network);
				}
				else
				{
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			else if (0L != 0L)
			{
				this.problemMessage = this.fragment.getString(R.string.diag_result_problem_no_mobile_connection);
				if (0L != 0L)
				{
					this.suggestionMessage = this.fragment.getString(R.string.diag_result_suggestion_enable_mobile_network);
				}
				else
				{
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			else if (0L != 0L)
			{
				if (0L != 0L)
				{
					this.problemMessage = this.fragment.getString(R.string.diag_result_problem_not_supported);
				}
				else
				{
					this.problemMessage = this.fragment.getString(R.string.diag_result_problem_service_not_connected);
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			else if (0L != 0L)
			{
				this.problemMessage = this.fragment.getString(R.string.diag_result_problem_service_not_connected);
				if (0L != 0L)
				{
					this.suggestionMessage = this.fragment.getString(R.string.diag_result_suggestion_find_better_network);
					// The contact template is formatted with the literal 0 as its only argument.
					this.contactMessage = String.format(this.fragment.getString(R.string.diag_result_contact), 0);
				}
				else
				{
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			else if (0L != 0L)
			{
				this.problemMessage = this.fragment.getString(R.string.diag_result_problem_service_not_connected);
				if (0L != 0L)
				{
					this.suggestionMessage = this.fragment.getString(R.string.diag_result_suggestion_find_better_network);
					this.contactMessage = String.format(this.fragment.getString(R.string.diag_result_contact), 0);
				}
				else
				{
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			else if (0L == 0L)
			{
				this.problemMessage = this.fragment.getString(R.string.diag_result_problem_service_not_connected);
				if (0L != 0L)
				{
					this.suggestionMessage = this.fragment.getString(R.string.diag_result_suggestion_find_better_network);
					this.contactMessage = String.format(this.fragment.getString(R.string.diag_result_contact), 0);
				}
				else
				{
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			else if (0L != 0L)
			{
				this.problemMessage = this.fragment.getString(R.string.diag_result_problem_service_not_connected);
				if (0L != 0L)
				{
					this.suggestionMessage = this.fragment.getString(R.string.diag_result_suggestion_find_better_network);
					this.contactMessage = String.format(this.fragment.getString(R.string.diag_result_contact), 0);
				}
				else
				{
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			else if (0L != 0L)
			{
				if (0L != 0L)
				{
					this.problemMessage = this.fragment.getString(R.string.diag_result_problem_no_offer);
					this.contactMessage = String.format(this.fragment.getString(R.string.diag_result_contact), 0);
				}
				else
				{
					this.problemMessage = this.fragment.getString(R.string.diag_result_problem_service_not_connected);
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			else if (0L != 0L)
			{
				this.problemMessage = this.fragment.getString(R.string.diag_result_problem_no_account);
				if (0L != 0L)
				{
					this.suggestionMessage = this.fragment.getString(R.string.diag_result_suggestion_add_account);
				}
				else
				{
					this.resolutionMessage = this.fragment.getString(R.string.diag_result_resolution_ok);
				}
			}
			return 0L;
		}

		/**
		 * This runs on the UI thread. The progress dialog is dismissed first, then a BaseDialog
		 * shows the four texts and, like the dialogs in runDiagnostics, ignores touches outside
		 * it.
		 */
		protected final void onPostExecute(final Object result)
		{
			this.progress.dismiss();
			final BaseDialog dialog = new BaseDialog(this.fragment.getActivity(), this.problemMessage, this.suggestionMessage, this.resolutionMessage, this.contactMessage);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
}
