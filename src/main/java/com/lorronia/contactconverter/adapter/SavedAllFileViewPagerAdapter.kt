/*
 * Serves fragments to a ViewPager2 from a list that add() fills in page order. The page count is
 * the list size, and createFragment returns the stored instance for a position rather than
 * building a new one.
 */
package com.lorronia.contactconverter.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.lorronia.contactconverter.activities.ShowAllSavedFileActivity

@Suppress("UNCHECKED_CAST")
class SavedAllFileViewPagerAdapter(context: ShowAllSavedFileActivity) :
    FragmentStateAdapter(context) {

    private val lstFragments: ArrayList<Fragment> = ArrayList()

    fun add(fragment: Fragment?) {
        lstFragments.add(fragment!!)
    }

    override fun createFragment(position: Int): Fragment = lstFragments[position]

    override fun getItemCount(): Int = lstFragments.size


}
