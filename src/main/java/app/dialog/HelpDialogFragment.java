/*
 * Shows help text under a title, both given as resource ids: titleId names a string, and
 * helpFileId a raw resource that HtmlUtil parses into the text view. Companion.show writes the ids
 * into the arguments, and onSaveInstanceState writes them into saved state under the same keys.
 * onCreateDialog reads saved state first and falls back to the chromatic title and help file.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.strobe.R;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.html.AboutUtil;
import app.html.HtmlUtil;

import java.io.InputStream;

public final class HelpDialogFragment extends DialogFragment {

	public static final Companion Companion = new Companion();

	public int helpFileId;

	public int titleId;

	public HelpDialogFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Storing the current ids lets a recreated fragment show the same help rather than the
		// chromatic default.
		Companion.access$putHelpArguments(Companion, bundle, this.titleId, this.helpFileId);
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {

		Bundle arguments = getArguments();
		// Saved state takes precedence over the fragment arguments.
		Bundle state = bundle != null ? bundle : arguments;
		// Either default applies when no bundle exists or its key is missing.
		this.titleId = state != null ? state.getInt("titleId", R.string.label_chromatic) : R.string.label_chromatic;
		this.helpFileId = state != null ? state.getInt("helpFileId", R.raw.help_chromatic) : R.raw.help_chromatic;

		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		View view = getLayoutInflater().inflate(R.layout.dialog_help, null);

		// Any failure to open or parse the resource is only logged; the dialog still appears with
		// the text view left as inflated.
		try {
			InputStream stream = requireContext().getResources().openRawResource(this.helpFileId);
			TextView textView = view.findViewById(R.id.helpTextView);
			// Mask 12 leaves the last two parameters at their defaults.
			textView.setText(HtmlUtil.parseHtml$default(HtmlUtil.INSTANCE, this.requireContext(), stream, null, null, 12, null));

		} catch(Exception e) {
			Log.e("HelpDialogFragment", "fromHtml caught exception: " + e.getMessage());
		}

		// OK has no listener, so it just closes the dialog.
		builder.setTitle(this.titleId).setView(view).setPositiveButton(android.R.string.ok, null);
		setCancelable(true);
		return builder.create();

	}

	public static final class Companion {

		public Companion() {
		}


		public final void show(FragmentManager manager, int titleId, int helpFileId) {
			HelpDialogFragment fragment = new HelpDialogFragment();
			Bundle bundle = new Bundle();
			putHelpArguments(bundle, titleId, helpFileId);
			fragment.setArguments(bundle);
			AboutUtil.INSTANCE.replaceDialog(manager, fragment, "HelpDialogFragment");
		}

		public static final void access$putHelpArguments(Companion companion, Bundle bundle, int titleId, int helpFileId) {
			companion.putHelpArguments(bundle, titleId, helpFileId);
		}

		/**
		 * These keys must match the ones onCreateDialog reads.
		 */
		public final void putHelpArguments(Bundle bundle, int titleId, int helpFileId) {
			bundle.putInt("titleId", titleId);
			bundle.putInt("helpFileId", helpFileId);
		}
	}

	/**
	 * The form Kotlin callers use; Kotlin sees the nested Companion class, not the field.
	 */
	public static void show(FragmentManager manager, int titleId, int helpFileId) {
		Companion.show(manager, titleId, helpFileId);
	}
}
