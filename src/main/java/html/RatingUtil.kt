package html

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Space

/** The store listing where the app is rated. */
object RatingUtil {

    /** Stars given by the user open the store listing, where the rating is made. */
    fun setupRatingViews(activity: Activity, ratingBar: RatingBar, ratingBarSpace: Space?,
                         appLogo: ImageView?, appLogoSpace: Space?) {
        ratingBar.setOnRatingBarChangeListener { _, _, fromUser ->
            if (fromUser) openStore(activity)
        }
    }

    /** Opens the listing in the store app, or in the browser without one. */
    fun openStore(activity: Activity) {
        val id = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }
}
