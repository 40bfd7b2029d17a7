/*
 * Lists language names from one string array. On a tap, it applies the code at the same position
 * of a second array through Lingver and finishes with RESULT_OK.
 */
package com.privolor.keyboard.theme.supercolor.language;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;
import com.yariksoffice.lingver.Lingver;

/**
 * The language picker: a tap sets the app's language and returns RESULT_OK.
 */
public class LanguageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        // Indexed by list position, so language_codes must keep the same order and length as
        // language_names.
        String[] codes = getResources().getStringArray(R.array.language_codes);
        ListView list = findViewById(R.id.language_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.language_names)));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Lingver.getInstance().setLocale(this, codes[position]);
            setResult(RESULT_OK);
            finish();
        });
    }
}
