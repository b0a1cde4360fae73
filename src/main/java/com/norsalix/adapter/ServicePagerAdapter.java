/*
 * Pager adapter for one service with two pages: a RequestFragment that sends type "" and a
 * ReportFragment. Their titles feed the tab strip.
 */
package com.norsalix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norsalix.ReportFragment;
import com.norsalix.RequestFragment;
import com.norsalix.model.Service;

/**
 * Two pages of a service: "Send", its request form, and "Report", the report list.
 */
public class ServicePagerAdapter extends FragmentPagerAdapter {

    private Service service;

    public ServicePagerAdapter(FragmentManager fm, Service service) {
        super(fm);
        this.service = service;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gets a ReportFragment; only the request page receives the
        // service.
        return position == 0 ? RequestFragment.newInstance(service, "") : new ReportFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 is titled Report, matching the page built in getItem.
        return position == 0 ? "Send" : "Report";
    }
}
