/*
 * Shows one page of a guide pager. The caller stores the page's message with setText before the
 * view is built, and onCreateView copies it into the page's text view.
 */
package com.evmetra.sido.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evmetra.sido.R

class PagerItemMainGuideFragment : Fragment() {
    var msg = ""

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.view_viewpager_item_guide, container , false)
        val textView = view.findViewById<TextView>(R.id.viewpagerItemGuideTextview)
        // The message is read only here, when the view is built, so calling setText on a page that
        // is already shown does not change its text.
        textView.text = msg
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    fun setText(text : String){
        msg = text
    }

    fun initView(){

    }
}
