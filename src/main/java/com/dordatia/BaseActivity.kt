package com.dordatia

import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.dialog.TranslateDialog
import app.html.AppSettings
import billing.StoreBilling
import com.dordatia.strobe.R

/**
 * Base of every activity: applies the theme mode and answers whether the pro upgrade is bought.
 */
open class BaseActivity : AppCompatActivity() {

    /** The theme mode this screen was built with. */
    private lateinit var themeMode: AppSettings.ThemeMode

    override fun onCreate(savedInstanceState: Bundle?) {
        themeMode = AppSettings.getThemeMode(this)
        setTheme(themeFor(themeMode))
        super.onCreate(savedInstanceState)
    }

    /** A screen coming back after the theme mode changed is built again in the new theme. */
    override fun onResume() {
        super.onResume()
        if (AppSettings.getThemeMode(this) != themeMode) recreate()
    }

    private fun themeFor(mode: AppSettings.ThemeMode): Int = when (mode) {
        AppSettings.ThemeMode.ORANGE -> R.style.AppTheme_Orange
        AppSettings.ThemeMode.BLUE -> R.style.AppTheme_Blue
        AppSettings.ThemeMode.DARK -> R.style.AppTheme_Dark
        AppSettings.ThemeMode.SYSTEM_DEFAULT ->
            if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
                R.style.AppTheme_Dark
            else
                R.style.AppTheme_Orange
    }

    fun isProVersion(): Boolean = StoreBilling.isPurchased(PRO_PRODUCT)

    fun isPro(): Boolean = isProVersion()

    /** Starts the store's purchase flow; a bought upgrade rebuilds the screen as pro. */
    fun launchUpgrade() {
        StoreBilling.launchPurchaseFlow(this, PRO_PRODUCT) { purchased ->
            if (purchased) recreate()
            else Toast.makeText(this, R.string.upgrade_not_completed, Toast.LENGTH_SHORT).show()
        }
    }

    fun startUpgrade() = launchUpgrade()

    fun showProUpgrade() = launchUpgrade()

    fun isWatch(): Boolean =
        resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_WATCH

    /** Asks for help with translating; the upgrade button is offered to users without pro. */
    fun showTranslateDialog(showNever: Boolean, showUpgrade: Boolean) =
        TranslateDialog.show(supportFragmentManager, showNever, showUpgrade)

    companion object {
        const val PRO_PRODUCT = "com.dordatia.strobe.pro"
    }
}
