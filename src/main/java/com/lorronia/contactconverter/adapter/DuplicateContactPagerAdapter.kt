/*
 * Supplies a fixed two-page ViewPager: position 0 is the duplicate-contact fragment and position 1
 * is the all-contacts fragment. Each fragment is created on its first request and kept in a field,
 * so repeated getItem calls return the same instance. Any other position returns the cached
 * duplicate fragment, which throws if position 0 has not been requested yet.
 */
package com.lorronia.contactconverter.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.lorronia.contactconverter.fragments.AllContactFragment
import com.lorronia.contactconverter.fragments.DuplicateContactFragment

class DuplicateContactPagerAdapter @Suppress("DEPRECATION")
/**
 * A null manager throws here, at construction.
 */
constructor(fragmentManager: FragmentManager?) : FragmentPagerAdapter(fragmentManager!!) {

    private val count = 2
    private var duplicateContactFragment: DuplicateContactFragment? = null
    private var allContactFragment: AllContactFragment? = null

    override fun getCount(): Int {
        return count
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                if (duplicateContactFragment == null) {
                    duplicateContactFragment = DuplicateContactFragment()
                }
                duplicateContactFragment!!
            }
            1 -> {
                if (allContactFragment == null) {
                    allContactFragment = AllContactFragment()
                }
                allContactFragment!!
            }
            else -> {
                duplicateContactFragment!!
            }
        }
    }
}
