/*
 * Shows the activity_preference layout and does nothing else; it holds no state and handles no
 * callbacks.
 */
package eu.dallevo.android.mpv.view.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import eu.dallevo.android.mpv.R;

public class TutorialActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.activity_preference);
    }
}
