/*
 * Launcher screen whose two buttons each open another screen with an explicit intent; it keeps no
 * state.
 */
package net.zalsano.photoinframe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Launcher: starts a new collage or opens the settings.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // These lookups only work because the layout was set just above.
        findViewById(R.id.new_collage_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing finishes this activity, so Back from the album picker returns here.
                startActivity(new Intent(MainActivity.this, AlbumsActivity.class));
            }
        });
        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }
}
