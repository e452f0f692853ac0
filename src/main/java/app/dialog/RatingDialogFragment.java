package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.strobe.R;

import h1.e_2;
import h1.k_2;
import h1.x_2;

import app.html.AboutUtil;
import app.html.AppSettings;
import html.RatingUtil;

/**
 * Asks for a rating. Later dismisses, Rate opens the store, and Never appears only when show()
 * asked for it.
 */
public final class RatingDialogFragment extends e_2 {

	public static final Companion companion = new Companion();

	public boolean showNever;

	public static final class Companion {

		public Companion() {
		}

		public final void show(x_2 manager, boolean z) {
			RatingDialogFragment fragment = new RatingDialogFragment();
			Bundle bundle = new Bundle();
			putShowNever(bundle, z);
			fragment.x1(bundle);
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
	public void M0(Bundle bundle) {
		super.M0(bundle);
		// Saves showNever under the key show() uses, so a recreated dialog keeps or drops the
		// Never button as before.
		Companion.access$putShowNever(companion, bundle, this.showNever);
	}

	@Override
	public Dialog O1(Bundle savedState) {
		Bundle bundle = q();
		// Saved state takes precedence over the fragment arguments.
		if (savedState == null) {
			savedState = bundle;
		}
		// Defaults to false, which hides Never, when the key is absent.
		this.showNever = savedState.getBoolean("showNever", false);
		View inflate = D().inflate(R.layout.dialog_rate, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(r1());
		// Later has no listener, so it only dismisses and leaves prompts enabled.
		builder.o(inflate).h(R.string.dialog_later, null).k(R.string.dialog_rate, new RateClickListener(this));

		T1(true);
		RatingUtil.INSTANCE.setupRatingViews(q1(), (RatingBar) inflate.findViewById(R.id.ratingBar), null, (ImageView) inflate.findViewById(R.id.ratingAppLogo), null);
		// Without this flag the user can only rate or postpone.
		if (this.showNever) {
			builder.i(R.string.dialog_never, new RateNeverClickListener(this));
		}
		AlertDialog create = builder.a();
		return create;

	}

	public static void onRateClick(RatingDialogFragment fragment, DialogInterface dialogInterface, int i) {
		openStoreListing(fragment, dialogInterface, i);
	}

	public static void onNeverClick(RatingDialogFragment fragment, DialogInterface dialogInterface, int i) {
		disableRatingPrompts(fragment, dialogInterface, i);
	}

	public static final void openStoreListing(RatingDialogFragment fragment, DialogInterface dialogInterface, int i) {
		RatingUtil ratingUtil = RatingUtil.INSTANCE;
		k_2 requireActivity = fragment.q1();
		ratingUtil.openStore(requireActivity);
	}

	public static final void disableRatingPrompts(RatingDialogFragment fragment, DialogInterface dialogInterface, int i) {
		AppSettings.INSTANCE.disableRating(fragment.k());
	}
}
