/*
 * Serves as the home screen: it wires the toolbar icons, two home cards and the side drawer to
 * click handlers, and on creation schedules a one-shot notification worker and may ask for
 * notification permission. The duplicate card opens MergeContactActivity only when the contact
 * permission is held. A denial goes through onRequestPermissionsResult to an explanation dialog,
 * which either asks again or opens the app's system settings, and resultLauncher handles the
 * return from settings. onResume switches premium-only views each time the screen returns, and
 * back presses close the drawer first and otherwise need two taps within timeInterval.
 */
package com.lorronia.contactconverter.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.google.android.material.navigation.NavigationView
import com.lorronia.contactconverter.PhUtilsKt
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.datalayers.serverad.OnAdLoaded
import com.lorronia.contactconverter.interfaces.Complete
import com.lorronia.contactconverter.notification.workmanager.NotificationWorkStart
import com.lorronia.contactconverter.utils.extensions.CONTACT_PERMISSION
import com.lorronia.contactconverter.utils.extensions.getDelayFromNowTime
import com.lorronia.contactconverter.utils.extensions.hasPermissionDenied
import com.lorronia.contactconverter.utils.extensions.hasPermissions
import com.lorronia.contactconverter.utils.extensions.hideDialogWhenDeniedPermission
import com.lorronia.contactconverter.utils.extensions.requestPermission
import com.lorronia.contactconverter.utils.extensions.showDialogWhenDeniedPermission
import com.lorronia.contactconverter.utils.extensions.showDialogBuyAdFreePending
import com.lorronia.contactconverter.utils.extensions.showDialogForCheckUpdate
import com.zipoapps.premiumhelper.util.BannerVisibilityHandler
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity(), Complete, OnAdLoaded, View.OnClickListener,
    NavigationView.OnNavigationItemSelectedListener, BannerVisibilityHandler.a {

    /**
     * Created in setUpDrawer and registered there as the drawer's listener, so it stays null until
     * init has run.
     */
    var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    /**
     * Window in milliseconds for the second back tap: with backPressLastClick at 10000, a tap at
     * 11400 exits while one at 11600 only shows the toast again.
     */
    private val timeInterval = 1500
    /**
     * Time of the last back tap that showed the exit toast; it starts at 0, so the first tap never
     * exits.
     */
    private var backPressLastClick: Long = 0
    private var isSelectedMyFile = false
    private var selectedFileType: String = ""
    /**
     * Set from whether the launching intent carries the comeFromDemo extra at all; the extra's
     * value is not read.
     */
    private var isComeFromDemo = false

    /**
     * Requested only on API 33 and above; see requestNotificationPermissionForAndroid13.
     */
    private val POST_NOTIFICATION_PERMISSION = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Registered as a property initializer because AndroidX requires registerForActivityResult
     * before the activity is started. It handles the return from the app settings page opened by
     * the denial dialog, ignores the result code and re-tests the contact permission itself,
     * opening the merge screen only if it is now granted.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            isHomeClick = false
            if (hasPermissions(CONTACT_PERMISSION)) {
                navigateToDifferentScreen(Intent(this, MergeContactActivity::class.java))
            }
        }

    /**
     * Used by onResume to drop the ads-free drawer entry once a purchase is active; the item is
     * hidden, not removed from the menu.
     */
    private fun hideNavigationItem(itemId: Int) {
        val navigationMenuItems =
            findViewById<NavigationView>(R.id.navItem).menu
        navigationMenuItems.findItem(itemId)
            .setVisible(false)
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_main
    }

    override fun getBanner(): View {
        return findViewById(R.id.banner)
    }

    /**
     * init looks up views from activity_main by id, so it runs only after super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
        BannerVisibilityHandler.a.a(this)
        PhUtilsKt.sendAnalyticsEvent("main_screen")
    }

    /**
     * Runs once per creation, so a recreated activity enqueues another notification worker and
     * checks the pending-purchase flag again.
     */
    private fun init() {
        isComeFromDemo = intent.hasExtra("comeFromDemo")
        onClickListener()
        setUpDrawer()
        setUpToolbar()
        workManagerStart()
        showDialogForPending()
        requestNotificationPermissionForAndroid13()
    }

    /**
     * The five views all route to onClick, which dispatches by view id; drawer menu taps go to
     * onNavigationItemSelected.
     */
    private fun onClickListener() {
        findViewById<AppCompatImageView>(R.id.ivRateHome)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivInApp)?.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.cvBackup)?.setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.cvDuplicate)?.setOnClickListener(this)
        findViewById<NavigationView>(R.id.navItem).setNavigationItemSelectedListener(this)
    }

    private fun onClickOfRate() {
        PhUtilsKt.showRateDialog(supportFragmentManager)
    }

    private fun onClickOfInApp() {
        PhUtilsKt.showPremiumOffering(this, "main_activity")
    }

    /**
     * Works as a toggle: the ivEnd icon opens the start drawer when it is closed and closes it
     * when it is open.
     */
    private fun openDrawer() {
        if (!findViewById<DrawerLayout>(R.id.dlNavigationMenu).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.dlNavigationMenu).openDrawer(GravityCompat.START)
        } else {
            findViewById<DrawerLayout>(R.id.dlNavigationMenu).closeDrawer(
                GravityCompat.START
            )
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
     * request. onRequestPermissionsResult does not act on request code 1234.
     */
    private fun requestNotificationPermissionForAndroid13() {
        // Request runtime notification permission for Android 13
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasPermissions(POST_NOTIFICATION_PERMISSION)) {
                requestPermission(POST_NOTIFICATION_PERMISSION, 1234)
            }
        }
    }

    /**
     * syncState after adding the listener aligns the toggle's indicator with the drawer's current
     * open or closed state.
     */
    private fun setUpDrawer() {
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            findViewById(R.id.dlNavigationMenu),
            R.string.nav_open,
            R.string.nav_close
        )

        findViewById<DrawerLayout>(R.id.dlNavigationMenu).addDrawerListener(
            actionBarDrawerToggle!!
        )
        actionBarDrawerToggle!!.syncState()
    }

    /**
     * ivInApp is made visible here, but onResume, which runs after onCreate, hides it again when a
     * purchase is active.
     */
    @SuppressLint("SetTextI18n")
    private fun setUpToolbar() {
        findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.VISIBLE

        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text = getString(R.string.app_name)

        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivRateHome)?.visibility = View.VISIBLE
    }

    /**
     * The flag is read from AppPref's shared preferences with a default of false, so the dialog
     * stays hidden when the flag was never written.
     */
    private fun showDialogForPending() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) {
            showDialogBuyAdFreePending(this)
        }
    }

    /**
     * onResume uses this result to choose between the premium and the non-premium set of views.
     */
    override fun hasActivePurchase(): Boolean {
        return PhUtilsKt.hasActivePurchase()
    }

    /**
     * view may be null; a null view or an unknown id matches no branch and nothing happens.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.cvBackup -> {
                navigateToDifferentScreen(Intent(this, ContactBackupActivity::class.java))
            }

            R.id.cvDuplicate -> {
                if (hasPermissions(CONTACT_PERMISSION)) {
                    navigateToDifferentScreen(Intent(this, MergeContactActivity::class.java))
                } else {
                    // Request code 11 ties this request to the only branch handled in
                    // onRequestPermissionsResult.
                    requestPermission(CONTACT_PERMISSION, 11)
                }
            }

            R.id.ivInApp -> {
                onClickOfInApp()
            }

            R.id.ivRateHome -> {
                onClickOfRate()
            }

            R.id.ivEnd -> {
                openDrawer()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 11, from the duplicate card or the denial dialog, is handled; 1234 from the
        // notification request falls through.
        if (requestCode == 11) {
            // Counts the granted entries so that the check below requires every requested
            // permission to be granted.
            val permissionArray = ArrayList<String>()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionArray.add(permissions[i])
                }
            }

            // Example: two permissions requested with one granted gives 1 against 2, so the dialog
            // shows. An empty grantResults, which the system delivers when the request is
            // interrupted, passes this size check with 0 against 0 and is then stopped by
            // isNotEmpty, so nothing happens.
            if (permissionArray.size == grantResults.size) {
                if (grantResults.isNotEmpty()) {
                    navigateToDifferentScreen(Intent(this, MergeContactActivity::class.java))
                }
            } else {
                val title = getString(R.string.contact_permission)
                val message = getString(R.string.contact_home_permission_msg)
                showPermissionRequiredInfoDialog(requestCode, title, message)
            }
        }
    }

    private fun showPermissionRequiredInfoDialog(
        requestCode: Int,
        title: String,
        message: String
    ) {

        hideDialogWhenDeniedPermission()
        showDialogWhenDeniedPermission(
            title, message,
            {
                //Alert Button Click
                //Denied Permission --> Go to Setting & Grant Permission Manually
                if (!hasPermissionDenied(CONTACT_PERMISSION)) {
                    // When hasPermissionDenied is false, the app details settings page is opened
                    // through resultLauncher so that the return re-checks the permission;
                    // otherwise the system prompt is shown again with the same request code, which
                    // returns to onRequestPermissionsResult.
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // ACTION_APPLICATION_DETAILS_SETTINGS expects a package-scheme Uri naming this
                    // app.
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    PhUtilsKt.ignoreNextAppStart()
                    resultLauncher.launch(intent)
                } else {
                    requestPermission(CONTACT_PERMISSION, requestCode)
                }
            },
            {
                //Cancel Dialog
            })
    }

    override fun onBackPressed() {
        // when(true) takes the first branch whose condition is true: an open drawer is closed
        // instead of leaving the screen.
        when (true) {
            findViewById<DrawerLayout>(R.id.dlNavigationMenu).isDrawerOpen(GravityCompat.START) -> {
                findViewById<DrawerLayout>(R.id.dlNavigationMenu).closeDrawer(
                    GravityCompat.START
                )
            }

            else -> {
                exitAppUsingDoubleBack()
            }
        }
    }

    /**
     * The timestamp is renewed on each toast, so a late second tap opens a fresh window rather
     * than exiting.
     */
    private fun exitAppUsingDoubleBack() {
        if (backPressLastClick + timeInterval > System.currentTimeMillis()) {
            super.onBackPressed()
        } else {
            showToast(getString(R.string.tap_again_to_exit), true, 1)
            backPressLastClick = System.currentTimeMillis()
        }
    }

    override fun getCallBack(): Complete? {
        return this
    }

    override fun getActivity(): AppCompatActivity {
        return this
    }

    override fun getDrawerLayout(): DrawerLayout {
        return findViewById(R.id.dlNavigationMenu)
    }

    /**
     * Runs every time the screen returns, so a purchase made from the premium offering shows up on
     * return. Premium swaps tvToolbarTitle for tvAppName and the animation and hides the buy icon
     * and drawer entry; otherwise the reverse. super.onResume runs after these view changes.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onResume() {
        if (hasActivePurchase()) {
            findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.GONE
            hideNavigationItem(R.id.navAdsFreeVersion)
            findViewById<LottieAnimationView>(R.id.lavContactFile)?.visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tvAppName)?.visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.visibility = View.GONE
        } else {
            findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.lavContactFile)?.visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.tvAppName)?.visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.visibility = View.VISIBLE
        }
        super.onResume()
    }

    override fun adLoad(isLoaded: Boolean) {
    }

    override fun onComplete() {
    }

    /**
     * Every selection, handled or not, closes the drawer, and returning true marks the item as
     * selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navAdsFreeVersion -> {
                PhUtilsKt.showPremiumOffering(this, "side_menu")
            }

            R.id.navCheckUpdate -> {
                showDialogForCheckUpdate()
            }

            R.id.navMoreSettings -> {
                PhUtilsKt.openPHSettingsActivity(this)
            }

            R.id.navRateApp -> {
                PhUtilsKt.showRateDialog(supportFragmentManager)
            }

            R.id.navShareApp -> {
                PhUtilsKt.shareMyApp(this)
            }
        }
        findViewById<DrawerLayout>(R.id.dlNavigationMenu).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The value from getDelayFromNowTime is taken as minutes; WorkManager runs
     * NotificationWorkStart once after that delay and keeps the request across process restarts.
     */
    private fun workManagerStart() {
        val startTime = getDelayFromNowTime()
        val workRequest =
            OneTimeWorkRequestBuilder<NotificationWorkStart>().setInitialDelay(
                startTime, TimeUnit.MINUTES
            ).build()
        WorkManager.getInstance(applicationContext).enqueue(
            workRequest
        )
    }
}
