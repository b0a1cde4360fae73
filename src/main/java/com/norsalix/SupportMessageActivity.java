/*
 * Shows one support ticket, read from the "SPP" intent extra, using the support list row layout,
 * and also puts its title in the action bar. StatusStyle styles the status text before the text is
 * set. The up button and the back key both close the screen with the same slide-out animation.
 */
package com.norsalix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.norsalix.model.SupportItem;
import com.norsalix.util.StatusStyle;

/**
 * Shows the support ticket passed as "SPP": title, status, date and message.
 */
public class SupportMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_list_row);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The caller must pass the ticket under "SPP", because every field below is read from it.
        SupportItem item = (SupportItem) getIntent().getSerializableExtra("SPP");
        getSupportActionBar().setTitle(item.getTitle());
        ((TextView) findViewById(R.id.txtSubject)).setText(item.getTitle());
        ((TextView) findViewById(R.id.txtDateTime)).setText(item.getShowDate());
        ((TextView) findViewById(R.id.txtDescription)).setText(item.getMessage());
        TextView statusView = (TextView) findViewById(R.id.txtStatus);
        // The styling is chosen from the status string, the same text set on the next line.
        StatusStyle.apply(statusView, item.getStatus());
        statusView.setText(item.getStatus());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        return super.onKeyDown(keyCode, event);
    }
}
