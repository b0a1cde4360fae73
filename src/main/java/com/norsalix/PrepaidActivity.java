/*
 * Shows the sub-pages of one Service as swipeable tabs, with the service's name as the title. The
 * Service comes from the SERV intent extra and feeds PrepaidPagerAdapter, whose pages a
 * SlidingTabLayout shows as evenly spread tabs that report page changes back here.
 */
package com.norsalix;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.norsalix.adapter.PrepaidPagerAdapter;
import com.norsalix.model.Service;

public class PrepaidActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private SlidingTabLayout tabLayout;
    private Service service;
    private PrepaidPagerAdapter pagerAdapter;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prepaid_layout);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        pager = (ViewPager) findViewById(R.id.prepager);

        // The intent must carry a Service under SERV; it is read on every creation, including
        // after a restore.
        service = (Service) getIntent().getSerializableExtra("SERV");
        getSupportActionBar().setTitle(service.getName());
        pagerAdapter = new PrepaidPagerAdapter(getSupportFragmentManager(), service);
        pager.setAdapter(pagerAdapter);


        tabLayout = (SlidingTabLayout) findViewById(R.id.pretabs);
        tabLayout.setCustomTabView(R.layout.custom_tab_view, R.id.tabText);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setOnPageChangeListener(this);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.primary));
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.accent));
        tabLayout.setViewPager(pager);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under SER, a different key from the intent's SERV; restoring runs after onCreate,
        // so the restored value only replaces the field and not the adapter already built.
        outState.putSerializable("SER", service);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            service = (Service) savedInstanceState.getSerializable("SER");

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up and back both finish with the same slide animation; returning true keeps the default
        // handling from also running.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the pager on the page chosen through the tabs, with smooth scrolling, and
        // re-applies the accent indicator color.
        pager.setCurrentItem(position, true);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.accent));
        tabLayout.setSelected(true);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
