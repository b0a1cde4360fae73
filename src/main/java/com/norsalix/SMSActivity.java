/*
 * Shows a set of swipeable pages for the service passed under the "SERV" intent extra, with a
 * sliding tab strip above them. onCreate installs the toolbar as the action bar, builds a
 * ServicePagerAdapter from the service, sets the tab strip's look and listener, and lastly hands
 * the pager to the tab layout. Page changes reach this activity through the tab layout's listener,
 * and Up and Back both finish with a slide animation.
 */
package com.norsalix;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.norsalix.adapter.ServicePagerAdapter;
import com.norsalix.model.Service;

public class SMSActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private ServicePagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private Service service;

    // Toolbar
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_layout);

        // Toolbar
        toolbar = (Toolbar)findViewById(R.id.app_bar);
        // Once the toolbar is set as the support action bar, the getSupportActionBar calls below
        // configure this toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // get ViewPager
        pager = (ViewPager)findViewById(R.id.smspager);

        // Service Object
        service = (Service)getIntent().getSerializableExtra("SERV");

        // Set Title
        getSupportActionBar().setTitle(service.getName());
        // Init PagerAdapter All Service Pager Adapter
        pagerAdapter = new ServicePagerAdapter(getSupportFragmentManager(),service);
        // The adapter builds its pages from the service, so the service must be read from the
        // intent first.
        pager.setAdapter(pagerAdapter);

        // Initialize Tab layout
        tabLayout = (SlidingTabLayout) findViewById(R.id.smstabs);
        tabLayout.setCustomTabView(R.layout.custom_tab_view, R.id.tabText);
        // Tabs share the strip width equally; the page-change listener set next is this activity.
        tabLayout.setDistributeEvenly(true);

        // Set OnPageChange Listener
        tabLayout.setOnPageChangeListener(this);

        // Set Tab color
        tabLayout.setBackgroundColor(getResources().getColor(R.color.primary));
        // The indicator uses the accent colour; onPageSelected applies it again on every page
        // change.
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.accent));

        // Set Pager
        tabLayout.setViewPager(pager);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved under "SER" and read back in onRestoreInstanceState, which runs after onCreate.
        savedInstanceState.putSerializable("SER",service);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            service = (Service) savedInstanceState.getSerializable("SER");
        }
    }

    /**
     * Up finishes the screen like Back, with the same slide animation, and is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean backOptionSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                break;
            default:
                backOptionSelected = super.onOptionsItemSelected(item);
        }
        return backOptionSelected;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean backOptionSelected = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                break;
            default:
                backOptionSelected = super.onKeyDown(keyCode,event);
        }
        return backOptionSelected;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Moves the pager to the selected page with smooth scrolling, then applies the accent
     * indicator colour and the selected state to the tab strip again.
     */
    @Override
    public void onPageSelected(int position) {
        // Selected position
        pager.setCurrentItem(position,true);
        // Set Tab color
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.accent));
        tabLayout.setSelected(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }
}
