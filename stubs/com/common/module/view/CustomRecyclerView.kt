// Stand-in for the common module's RecyclerView: a small working replacement that shows an empty
// view while its adapter has no items.
package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.common.module.R

class CustomRecyclerView : RecyclerView {

    private var emptyView: View? = null
    private var emptyText: String? = null
    @DrawableRes
    private var emptyIcon = 0
    private var emptyClickable = false

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        updateEmptyView()
    }

    /** The view shown instead of the list while the adapter has no items. */
    fun setEmptyView(view: View?) {
        emptyView = view
        applyEmptyData()
        updateEmptyView()
    }

    /**
     * Shows [text] in the empty view, without an icon. [clickable] tells whether the empty view
     * takes taps (for a caller's own tap-to-retry listener); when false, taps pass through it.
     */
    fun setEmptyData(text: String, clickable: Boolean) {
        setEmptyData(text, 0, clickable)
    }

    /** Like setEmptyData(text, clickable), with [iconRes] shown above the text. */
    fun setEmptyData(text: String, @DrawableRes iconRes: Int, clickable: Boolean) {
        emptyText = text
        emptyIcon = iconRes
        emptyClickable = clickable
        applyEmptyData()
    }

    private fun applyEmptyData() {
        val view = emptyView ?: return
        val text = emptyText ?: return
        view.findViewById<TextView>(R.id.tvEmptyViewText)?.text = text
        view.findViewById<ImageView>(R.id.ivEmptyViewIcon)?.let { icon ->
            if (emptyIcon != 0) icon.setImageResource(emptyIcon) else icon.setImageDrawable(null)
            icon.visibility = if (emptyIcon != 0) View.VISIBLE else View.GONE
        }
        view.isClickable = emptyClickable
        view.isFocusable = emptyClickable
    }

    /** With an empty view set and an adapter present: the empty view shows when it has no items. */
    private fun updateEmptyView() {
        val view = emptyView ?: return
        val adapter = adapter ?: return
        val empty = adapter.itemCount == 0
        view.visibility = if (empty) View.VISIBLE else View.GONE
        visibility = if (empty) View.GONE else View.VISIBLE
    }
}
