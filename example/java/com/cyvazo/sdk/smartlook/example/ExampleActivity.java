/*
 * Builds a sample screen in code and sets up recording at the top of onCreate, before this
 * activity has started. The layout stacks four views: a name field, a fixed-height card registered
 * as blacklisted, a WebView with inline HTML, and a button whose taps send a custom event.
 */
package com.cyvazo.sdk.smartlook.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvazo.sdk.smartlook.Smartlook;

import java.io.IOException;

/**
 * A sample app screen: a name field, a card with private details that no frame shows, a WebView
 * and a button that tracks an event.
 */
public class ExampleActivity extends Activity {
    public static final String API_KEY = "example-key";

    EditText name;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // An IOException from setup is rethrown unchecked, so onCreate fails and the screen
            // never comes up without recording set up.
            Smartlook.setupAndStartRecording(API_KEY);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        name = new EditText(this);
        name.setHint("Your name");
        layout.addView(name);

        View privateCard = new View(this);
        privateCard.setBackgroundColor(Color.rgb(255, 200, 0));
        // The 120 is in pixels, because LayoutParams takes raw pixel sizes.
        layout.addView(privateCard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        // The colour is set before the card is registered; frames fill every blacklisted view with
        // it.
        Smartlook.setBlacklistedItemsColor(Color.MAGENTA);
        Smartlook.registerBlacklistedView(privateCard);

        WebView webView = new WebView(this);
        webView.loadData("<p>Terms of service</p>", "text/html", "UTF-8");
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));

        button = new Button(this);
        button.setText("Say hello");
        // The field is read when the button is tapped, so the event carries whatever text it holds
        // at that moment.
        button.setOnClickListener(view ->
                Smartlook.trackCustomEvent("hello_tapped", "name", name.getText().toString()));
        layout.addView(button);

        setContentView(layout);
    }
}
