/*
 * Builds the launcher list from SCREEN_IDS, finding by name at run time both a title string and an
 * activity class for each id. Because of this, list position i always opens the screen of
 * SCREEN_IDS[i].
 */
package com.galrotia.lagupramukalengkap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {

    /** The playlist screens, in the launcher's order. */
    static final int[] SCREEN_IDS = {
        219416, 219429, 219430, 219431, 219432, 219434, 219436, 219438, 219439, 219440,
        219494, 219498, 219499, 219503, 219505, 219506, 219508, 219512, 219513, 219514,
        219516, 219517, 219519, 219521, 219522, 219524, 219526, 219527, 219529, 219531,
        219532, 219535, 219536, 219538, 219540, 219541, 219542, 219543, 219544, 219546,
        219548, 219550, 219552, 219555, 219556, 219559,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        String[] titles = new String[SCREEN_IDS.length];
        for (int i = 0; i < SCREEN_IDS.length; i++) {
            // The string is looked up by name; for example, id 219416 looks up
            // Audio219416_activity_title. A missing name yields 0, which getString rejects with an
            // exception.
            int titleId = getResources().getIdentifier("Audio" + SCREEN_IDS[i] + "_activity_title", "string", getPackageName());
            titles[i] = getString(titleId);
        }
        ListView list = (ListView)findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The class is named by string, so position 0 opens the package name plus
                // .Audio219416. Every id needs a matching activity declared in the manifest.
                intent.setClassName(MainActivity.this, getPackageName() + ".Audio" + SCREEN_IDS[position]);
                startActivity(intent);
            }
        });
    }
}
