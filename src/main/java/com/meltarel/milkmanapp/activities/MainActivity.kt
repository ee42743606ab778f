/*
 * Hosts the app's screens behind a drawer menu, a custom toolbar and a NavHostFragment whose
 * controller performs most screen changes. onCreate fetches the controller, then initViews fills
 * view fields inherited from BaseActivity and wires the drawer and app bar to it, then
 * setClickListeners attaches handlers. Drawer items either navigate to a destination or call
 * BaseActivity helpers for dialogs, sharing, pages and sign-out. onResume opens the backup screen
 * when the intent asks for it, and onBackPressed shows the exit dialog instead of leaving when
 * MainFragment is on top.
 */
package com.meltarel.milkmanapp.activities

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController

import com.meltarel.milkmanapp.R
import com.meltarel.milkmanapp.fragments.MainFragment
import com.meltarel.milkmanapp.util.Constants
import com.meltarel.milkmanapp.util.Utils

class MainActivity : BaseActivity() {

    private val TAG = "MainActivity"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Fetched before initViews, which wires the drawer and the app bar to this controller and
        // reads its graph. The host's view comes later (onStart), so that screens the system
        // restores find this activity's views set.
        mNavController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

        initViews()
        initDataMembers()

        setClickListeners()

        testOperations()

    }


    override fun onResume() {
        super.onResume()

        // The flag is reset on the activity's own intent after navigating, so returning to this
        // activity later does not open the backup screen a second time.
        if (intent.getBooleanExtra(Constants.ACTION_MAKE_BACKUP, false)) {
            //navigate backup screen
            val args = Bundle()
            mNavController?.navigate(R.id.backUpAndRestoreFragment, args)
            intent.putExtra(Constants.ACTION_MAKE_BACKUP, false)
        }
    }

    fun initViews() {


        //common views related to this activity
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)

        mSwipeRefreshLayout.setEnabled(false)

        mNavView = findViewById(R.id.nav_view)

        mToolbar = findViewById(R.id.toolbar_view)
        mAppBarLayout = findViewById(R.id.app_bar_layout)
        mCoordinatorLayout = findViewById(R.id.coordinator_layout)


        // This installs a NavigationUI item listener, but setClickListeners later replaces it, so
        // initViews must keep running first or drawer clicks would bypass the when block.
        mNavView.setupWithNavController(mNavController)
        val navGraph = mNavController!!.graph

        // With the graph's start destination as the top-level screen and the drawer as the
        // openable layout, up at the start destination opens the drawer rather than popping.
        mAppBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setOpenableLayout(findViewById<DrawerLayout>(R.id.drawer_layout))
            .setFallbackOnNavigateUpListener { // nothing handled at the graph root
                false
            }
            .build()

        imgMenu = findViewById(R.id.img_menu)
        imgBack = findViewById(R.id.img_back)

        imgNextItemView = findViewById(R.id.img_next_item)
        imgPreviousItemView = findViewById(R.id.img_previuos_item)


        tvTitle = findViewById(R.id.tv_title)
        mImgCalendarView = findViewById(R.id.img_calendar)

        mRefreshImageView = findViewById(R.id.img_refresh)

        mToolbarHorizontalScrollView = findViewById(R.id.toolbar_horizontal_scroll_view)

        mDrawerLayout = findViewById(R.id.drawer_layout)


        // setting header values of navigation drawer
        val headerView = mNavView.getHeaderView(0)
        val tvVersionName = headerView.findViewById<TextView>(R.id.tv_version_name)
        tvVersionName.setText("5.0")


        // method to init 'Exit dialog' and its available views
        prepareExitDialog()
    }


    fun setClickListeners() {

        imgMenu.setOnClickListener { view: View? ->
            Utils.d(TAG, ">>>>>>> imgMenu")

            // Toggles the drawer: one tap opens it, the next tap closes it.
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) mDrawerLayout.closeDrawer(
                Gravity.START
            ) else mDrawerLayout.openDrawer(Gravity.START)
        }

        imgBack.setOnClickListener { view: View? ->
            Utils.d(TAG, ">>>>>>> imgBack")

            // popBackStack returns false at the start destination and leaves the screen unchanged.
            mNavController?.popBackStack()
        }

        // Replaces the listener set by setupWithNavController, so every drawer click is routed
        // through this when block and unmatched ids only close the drawer.
        mNavView.setNavigationItemSelectedListener { menuItem: MenuItem ->
            val itemId = menuItem.itemId //for navigation drawer items

            // Handle navigation view item clicks here.
            when (itemId) {
                R.id.item_backup_and_restore -> {
                    Utils.d(TAG, ">>>>>> item_backup_and_restore")

                    val args = Bundle()
                    mNavController?.navigate(R.id.backUpAndRestoreFragment, args)
                }
                R.id.item_contact_us -> {
                    Utils.d(TAG, ">>>>>> item_contact_us")

                    mNavController?.navigate(R.id.contactUsFragment)
                }
                R.id.item_export_backup -> {
                    Utils.d(TAG, ">>>>>> item_export_backup")

                    showExportBackUpDialog(Bundle(), this, null)
                }
                R.id.item_import_backup -> {
                    Utils.d(TAG, ">>>>>> item_import_backup")

                    showImportBackUpDialog(Bundle(), this, null)
                }
                R.id.item_label_settings -> {
                    Utils.d(TAG, ">>>>>> item_label_settings")

                    mNavController?.navigate(R.id.labelSettingsFragment)
                }
                R.id.item_other_apps -> {
                    Utils.d(TAG, ">>>>>> item_other_apps")

                    mNavController?.navigate(R.id.moreAppsFragment)
                }
                R.id.item_privacy_policy -> {
                    Utils.d(TAG, ">>>>>> item_privacy_policy")

                    showPrivacyPolicyPage()
                }
                R.id.item_profile -> {
                    Utils.d(TAG, ">>>>>> item_profile")
                    mNavController?.navigate(R.id.profileFragment)
                }
                R.id.item_remove_ads -> {
                    Utils.d(TAG, ">>>>>> item_remove_ads")
                    mNavController?.navigate(R.id.removeAdsFragment)
                }
                R.id.item_share -> {
                    Utils.d(TAG, ">>>>>> item_share")
                    shareAppLink(Constants.APP_LINK)
                }
                R.id.item_sign_out -> {
                    Utils.d(TAG, ">>>>>> item_sign_out")
                    logOut()
                }
                R.id.item_terms_and_conditions -> {
                    Utils.d(TAG, ">>>>>> item_terms_and_conditions")

                    showTermsAndConditionsPage()
                }
            }

            // The drawer closes after any item; returning false leaves the tapped item unmarked as
            // selected.
            mDrawerLayout.closeDrawer(Gravity.START)
            false
        }
    }

    override fun onBackPressed() {
        Utils.d(TAG, ">>>>>>>> onBackPressed ")

        //closing nav drawer first
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START)
        } else {
            // If there is no primary navigation fragment, the cast throws, the catch shows the
            // exit dialog, and the method returns without going back.
            var navHostFragment: NavHostFragment? = null
            try {
                navHostFragment =
                    supportFragmentManager.primaryNavigationFragment as NavHostFragment
            } catch (e: Exception) {
                e.printStackTrace()
                showExitDialog()
                return
            }
            // The last child of the host's fragment manager is taken as the visible destination;
            // an empty list would make last() throw NoSuchElementException.
            val list = navHostFragment?.childFragmentManager?.fragments!!
            val currentFragment = list.last()

            //show exit dialog from MainFragment
            if (currentFragment is MainFragment) {
                showExitDialog()
            } else {
                super.onBackPressed()
            }
        }
    }


    /**
     * Empty; onCreate calls it between initViews and setClickListeners.
     */
    fun initDataMembers() {}

    fun testOperations() {}


}
