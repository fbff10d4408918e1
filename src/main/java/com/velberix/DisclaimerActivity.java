/*
 * Shows the legal disclaimer page bundled in the app's assets in a WebView, with a back image that
 * finishes the activity and a bold title. The base context is wrapped by CalligraphyContextWrapper
 * in attachBaseContext, which runs before onCreate, so the font library applies to every view the
 * layout inflates.
 */
package com.velberix;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the bundled legal disclaimer page from the app's assets, with a back button.
 */
public class DisclaimerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer);

        final WebView webView = (WebView) findViewById(R.id.disclaimer_webview);
        webView.loadUrl("file:///android_asset/Disclaimer.html");

        ImageView backImage = (ImageView) findViewById(R.id.activity_disclaimer_back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.activity_disclaimer_title);
        // Passing the title's current typeface keeps its font family and only adds bold to it.
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
