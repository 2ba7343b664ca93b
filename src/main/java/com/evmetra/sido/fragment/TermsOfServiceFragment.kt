/*
 * Shows the terms-of-service screen. The text comes from the layout, and once the view exists,
 * initView rewrites it so that its spaces are no longer points where lines can break.
 */
package com.evmetra.sido.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evmetra.sido.R
import com.evmetra.sido.adapter.DevicesAdapter

class TermsOfServiceFragment : BaseFragment(), View.OnClickListener {

    lateinit var devicesAdapter: DevicesAdapter

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_terms, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    override fun onClick(v: View?) {

    }

    fun initView(){
        // Replace regular spaces with non-breaking spaces
        var termsMsg = view!!.findViewById<TextView>(R.id.termsMsgTextview).text.toString()
        // U+00A0 is a non-breaking space, so the TextView will not wrap lines at these positions.
        termsMsg = termsMsg.replace(" ", "\u00A0")
        view!!.findViewById<TextView>(R.id.termsMsgTextview).text = termsMsg
    }
}
