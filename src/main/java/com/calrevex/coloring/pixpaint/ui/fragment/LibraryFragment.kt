/*
 * Shows picture categories as swipeable pages with a sliding tab strip. onCreate builds the title
 * list before onViewCreated creates the pager adapter, because the adapter reads that list for its
 * page count and titles. Each page is a PictureCategoryFragment created for one title.
 */
package com.calrevex.coloring.pixpaint.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.flyco.tablayout.SlidingTabLayout
import com.calrevex.coloring.pixpaint.R
import com.calrevex.coloring.pixpaint.ViewIds.IdConstants
import com.calrevex.coloring.pixpaint.data.AppConfigManager
import com.calrevex.coloring.pixpaint.data.PictureRepository

class LibraryFragment : Fragment() {
    val categoryTitles = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the config order and drops categories that have no entry in the repository. For
        // example, config [New, Animals, Food] with repository keys {New, Food} gives [New, Food].
        AppConfigManager.getConfig().ui_params_config?.pictureCategory?.forEach {
            if (PictureRepository.getOrLoadPictures().keys.contains(it)) {
                categoryTitles.add(it)
            }
        }
        // Guarantees at least one page and tab when the config lists nothing usable.
        if (categoryTitles.isEmpty()) {
            categoryTitles.add("New")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViewPager()
    }

    fun setupViewPager() {
        // view is non-null here because this is only called from onViewCreated.
        val viewPager = view!!.findViewById<ViewPager>(IdConstants.vp_categories)
        viewPager.adapter = object :
            FragmentPagerAdapter(activity?.supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return PictureCategoryFragment.newInstance(categoryTitles[position])
            }

            override fun getCount(): Int {
                return categoryTitles.size
            }
        }
        val slidingTabLayout =
            view!!.findViewById<SlidingTabLayout>(IdConstants.slidingTabLayout_category)
        val viewpagerCategories = view!!.findViewById<ViewPager>(IdConstants.vp_categories)
        // Titles are passed in the same order as the adapter's pages, so tab i labels page i.
        slidingTabLayout.setViewPager(viewpagerCategories, categoryTitles.toTypedArray())
    }

    companion object Factory {
        /**
         * Returns an instance with no arguments; categories come from the config in onCreate.
         */
        fun newInstance(): LibraryFragment {
            return LibraryFragment()
        }
    }
}
