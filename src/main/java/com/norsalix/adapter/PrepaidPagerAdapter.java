/*
 * Pager adapter with two RequestFragment pages for one service, which differ only in the type they
 * send; the page titles feed the tab strip.
 */
package com.norsalix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norsalix.RequestFragment;
import com.norsalix.model.Service;

/**
 * Two request forms of a service: "Prepaid" sends type "1", "Postpaid" type "2".
 */
public class PrepaidPagerAdapter extends FragmentPagerAdapter {

    private Service service;

    public PrepaidPagerAdapter(FragmentManager fm, Service service) {
        super(fm);
        this.service = service;
    }

    @Override
    public Fragment getItem(int position) {
        // The type is the position plus one: page 0 sends "1" and page 1 sends "2".
        return RequestFragment.newInstance(service, String.valueOf(position + 1));
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 is titled Postpaid, which matches type "2".
        return position == 0 ? "Prepaid" : "Postpaid";
    }
}
