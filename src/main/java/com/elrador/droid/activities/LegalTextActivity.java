/*
 * Shows a full-screen text loaded from an app asset chosen by the device's default language and
 * country, with a button that closes the screen. The layout is inflated by hand, filled in, and
 * only then set as the content view.
 */
package com.elrador.droid.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elrador.droid.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class LegalTextActivity extends Activity {

    private static final String TAG = LegalTextActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater =
            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.legal_text_activity, null);

        // set the legal text
        TextView legaltext = (TextView) contentView.findViewById(R.id.legaltext);
        // read in the appropriate file
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // The asset path joins language and country, so language "de" and country "AT" give
        // "tos/tos.silent.de.AT.txt"; there is no fallback to another locale.
        String filename = "tos/tos.silent." + lang + "." + country + ".txt";
        // Try-with-resources closes the reader and the stream. A missing asset makes open throw an
        // IOException, which is only logged, so the view keeps whatever text the layout gives it.
        try (InputStream is = getAssets().open(filename);
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            int i;
            // Reads one character at a time until read returns -1 at end of stream; the reader
            // decodes with the platform default charset.
            while ((i = br.read()) != -1) {
                char c = (char) i;
                sb.append(c);
            }
            String text = sb.toString();
            legaltext.setText(text);
        }
        catch (IOException ioe) {
            Log.e(TAG, "error trying to read text file", ioe);
        }

        Button done = (Button) contentView.findViewById(R.id.done);
        // If the layout has no done button, no listener is attached and the screen can only be
        // left by other means, such as the back key.
        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LegalTextActivity.this.finish();
                }
            });
        }

        // Set last, so the content view is shown with its text already filled in.
        setContentView(contentView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
