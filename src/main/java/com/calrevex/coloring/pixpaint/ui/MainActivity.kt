/*
 * Hosts two tabs, Library and My Artwork, as fragments kept in the fragment manager under the tags
 * "tab#0" and "tab#1". Each switch hides the current fragment, then shows the chosen one or adds a
 * new one. currentFragment holds the fragment now shown, and it must be set before switchTab runs,
 * because switchTab hides it first. onCreate opens the library tab, wires the bottom tab bar and
 * preloads video ads. The ads are then paused, resumed and destroyed along with the activity.
 * onTabSelected lets other code move both the tab bar and the content.
 */
package com.calrevex.coloring.pixpaint.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.ui.fragment.LibraryFragment
import com.calrevex.coloring.pixpaint.ui.fragment.MyArtworkFragment
import com.calrevex.coloring.pixpaint.video.VideoAds
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), TabSelectListener{

    companion object {

        private const val LIBRARY_TAB = 0
        private const val MY_ARTWORK_TAB = 1


        /**
         * Gives other code the library index, 0, while the constant itself stays private.
         */
        fun getLibraryTabIndex(): Int{
            return LIBRARY_TAB
        }


        fun start(context: Context) {
            val intent = Intent()
            intent.setClass(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }


    // The array is lazy, so getString first runs in initBottomTabs, after the activity is
    // attached. Its order must match the icon arrays and the tab constants.
    val bottomTabTitles by lazy {
        arrayOf(getString(R.string.title_category_library)
                ,getString(R.string.title_category_my_artwork)
        )
    }


    // These arrays are indexed by tab position; if either is shorter than bottomTabTitles,
    // initBottomTabs throws.
    private val selectedIcons = arrayOf(R.drawable.ic_library_selected, R.drawable.ic_my_artwork_selected)
    private val unselectedIcons = arrayOf(R.drawable.ic_library_normal, R.drawable.ic_my_artwork_normal)


    private var currentFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(my_toolbar)
        ib_setting.setOnClickListener {
            SettingActivity.start(this)
        }
        // After a recreation the restored My Artwork fragment may still be shown; switching to the
        // library tab hides it.
        currentFragment = supportFragmentManager.findFragmentByTag("tab#${MY_ARTWORK_TAB}")
        switchTab(LIBRARY_TAB)
        initBottomTabs()
        VideoAds.preload(this)
    }

    fun initBottomTabs() {
        val tabEntities = ArrayList<CustomTabEntity>().apply {
            for (index in bottomTabTitles.indices) {
                val tabTitle = bottomTabTitles[index]
                val tabSelectedIcon = selectedIcons[index]
                val tabUnselectedIcon = unselectedIcons[index]
                val tab = TabEntity(tabTitle,
                        tabSelectedIcon,
                        tabUnselectedIcon)
                add(tab)
            }
        }
        ct_bottom_category.setTabData(tabEntities)

        ct_bottom_category.setOnTabSelectListener(object : OnTabSelectListener{
            override fun onTabSelect(position: Int) {
                switchTab(position)
            }

            // Tapping the tab that is already shown does nothing.
            override fun onTabReselect(position: Int) {

            }

        })
    }


    override fun onResume() {
        VideoAds.resumeAds()
        super.onResume()
    }

    override fun onPause() {
        VideoAds.pauseAds()
        super.onPause()
    }

    override fun onDestroy() {
        VideoAds.destroyAds()
        super.onDestroy()
    }

    // A position other than 0 or 1 leaves the title unchanged and adds a LibraryFragment under its
    // own tag; position 2, for example, creates "tab#2".
    fun switchTab(position: Int)
    {
        if (position == LIBRARY_TAB) {
            setTitle(R.string.title_category_library)
        } else if (position == MY_ARTWORK_TAB) {
            setTitle(R.string.title_category_my_artwork)
        }
        currentFragment?.let {
            supportFragmentManager.beginTransaction().hide(it).commit()
        }

        // Finding the fragment by its tag reuses the existing one, so its state carries across
        // switches and recreation.
        var fragment = supportFragmentManager.findFragmentByTag("tab#${position}")
        currentFragment = fragment
        if (fragment == null) {
            val newFragment: Fragment = if (position == LIBRARY_TAB) {
                LibraryFragment.newInstance()
            } else if (position == MY_ARTWORK_TAB) {
                MyArtworkFragment.newInstance()
            } else {
                LibraryFragment.newInstance()
            }
            fragment =  newFragment
            currentFragment = newFragment
            // The add is committed asynchronously, while show uses commitNow, so a new fragment
            // appears only once the queued transaction runs.
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, fragment, "tab#${position}").commit()
        } else {
            supportFragmentManager.beginTransaction().show(fragment).commitNow()
        }

    }

    override fun onTabSelected(position: Int) {
        // Moving the tab bar highlight here keeps it in step, which a direct switchTab call would
        // not do.
        ct_bottom_category.setCurrentTab(position)
        switchTab(position)
    }
}
