/*
 * Builds the about screen from the activity_about layout: a toolbar with up navigation, a
 * versioned title, rating views with a store button, news text with tappable links, and an upgrade
 * button shown only when isProVersion returns false. The options menu adds one entry, which opens
 * the credits dialog; every other item goes to the base class.
 */
package com.dordatia

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.dialog.HelpDialogFragment
import app.html.AboutUtil
import html.RatingUtil
import com.dordatia.strobe.R

class AboutActivity : BaseActivity() {

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // set up the action bar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val appNameFormat = resources.getString(R.string.about_app_name_version)
        // The format string's placeholder receives the version from AboutUtil; the finished text
        // is assigned to its view only at the end of onCreate.
        val appNameVersion = String.format(appNameFormat, AboutUtil.INSTANCE.getAppVersion(this))

        // rate the app
        findViewById<Button>(R.id.rateNow).setOnClickListener { RatingUtil.openStore(this) }

        RatingUtil.setupRatingViews(
                this@AboutActivity,
                findViewById<RatingBar>(R.id.ratingBar),
                findViewById<Space>(R.id.ratingBarSpace),
                findViewById<ImageView>(R.id.ratingAppLogo),
                findViewById<Space>(R.id.ratingAppLogoSpace))

        if (!this.isProVersion()) {
            val upgradeButton = findViewById<Button>(R.id.upgradeButton)
            // The null check lets a layout without this button skip the upgrade offer; in a pro
            // build the button keeps whatever visibility the layout declares.
            if (upgradeButton != null) {
                upgradeButton.visibility = View.VISIBLE
                // start the upgrade
                upgradeButton.setOnClickListener { launchUpgrade() }
            }
        }

        val newsView = findViewById<TextView>(R.id.news)
        newsView.text = AboutUtil.INSTANCE.getNewsHtml(this@AboutActivity, "")
        // LinkMovementMethod makes the link spans in the news text react to taps; without it they
        // render but do nothing.
        newsView.movementMethod = LinkMovementMethod.getInstance()

        findViewById<TextView>(R.id.appNameVersion).text = appNameVersion
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.about_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.licenses) {
            // show the credits dialog
            HelpDialogFragment.show(supportFragmentManager, R.string.about_credits, R.raw.about)
            // Returning true consumes the tap; any other item, the toolbar's up arrow included, is
            // passed to the superclass.
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
