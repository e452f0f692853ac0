/*
 * Asks the user to rate the app. The rate button opens the store through RatingUtil, later simply
 * closes, and an optional never button tells AppSettings to stop prompting. Whether never appears
 * is a boolean under the key showNever. Companion.show writes it into the arguments and
 * onSaveInstanceState writes it into saved state, and onCreateDialog reads saved state first so
 * the choice survives recreation.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.strobe.R;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.html.AboutUtil;
import app.html.AppSettings;
import html.RatingUtil;

public final class RatingDialogFragment extends DialogFragment {

	public static final Companion Companion = new Companion();

	/**
	 * Copied from the bundle in onCreateDialog and written back on save; it decides whether the
	 * neutral button exists.
	 */
	public boolean showNever;

	public static final class Companion {

		public Companion() {
		}

		public final void show(FragmentManager manager, boolean z) {
			RatingDialogFragment fragment = new RatingDialogFragment();
			Bundle bundle = new Bundle();
			putShowNever(bundle, z);
			fragment.setArguments(bundle);
			AboutUtil.INSTANCE.replaceDialog(manager, fragment, "RatingDialogFragment");
		}

		public static final void access$putShowNever(Companion companion, Bundle bundle, boolean z) {
			companion.putShowNever(bundle, z);
		}

		public final void putShowNever(Bundle bundle, boolean z) {
			bundle.putBoolean("showNever", z);
		}
	}

	public RatingDialogFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		Companion.access$putShowNever(Companion, bundle, this.showNever);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		Bundle bundle = getArguments();
		// Saved state takes precedence over the fragment arguments.
		if (savedState == null) {
			savedState = bundle;
		}
		// A missing key reads as false, but the bundle itself must exist, so the fragment needs
		// arguments, which Companion.show always sets, or saved state.
		this.showNever = savedState.getBoolean("showNever", false);
		View view = getLayoutInflater().inflate(R.layout.dialog_rate, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		// The later button has no listener, so the dialog just closes.
		builder.setView(view).setNegativeButton(R.string.dialog_later, null).setPositiveButton(R.string.dialog_rate, new RateClickListener(this));

		setCancelable(true);
		RatingUtil.INSTANCE.setupRatingViews(requireActivity(), view.findViewById(R.id.ratingBar), null, view.findViewById(R.id.ratingAppLogo), null);
		if (this.showNever) {
			// Added before create, so the built dialog has this button only when showNever is
			// true.
			builder.setNeutralButton(R.string.dialog_never, new RateNeverClickListener(this));
		}
		return builder.create();

	}

	public static void onRateClick(RatingDialogFragment fragment, DialogInterface dialogInterface, int i) {
		openStoreListing(fragment, dialogInterface, i);
	}

	public static void onNeverClick(RatingDialogFragment fragment, DialogInterface dialogInterface, int i) {
		disableRatingPrompts(fragment, dialogInterface, i);
	}

	public static final void openStoreListing(RatingDialogFragment fragment, DialogInterface dialogInterface, int i) {
		RatingUtil ratingUtil = RatingUtil.INSTANCE;
		FragmentActivity requireActivity = fragment.requireActivity();
		ratingUtil.openStore(requireActivity);
	}

	public static final void disableRatingPrompts(RatingDialogFragment fragment, DialogInterface dialogInterface, int i) {
		AppSettings.INSTANCE.disableRating(fragment.getActivity());
	}
}
