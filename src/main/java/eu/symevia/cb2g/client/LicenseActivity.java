/*
 * Shows the licence text resource in a padded TextView inside a ScrollView, both built in code
 * without a layout file.
 */
package eu.symevia.cb2g.client;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the licences of the libraries the app ships.
 */
public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.content_padding);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.software_licenses);
        // The ScrollView lets a text longer than the screen be scrolled.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
