/*
 * Shows the activity_recaptcha layout when the activity is created, then calls the reCAPTCHA
 * client setup step.
 */
package com.quadelia.trulinco.sdk.modules;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quadelia.trulinco.sdk.R;

public class RecaptchaActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before setup runs, so its views already exist when setup is reached.
        setContentView(R.layout.activity_recaptcha);
        initializeRecaptchaClient();
    }

    // [START recaptcha_initialize_client]
    private void initializeRecaptchaClient() {

    }
    // [END recaptcha_initialize_client]

    // [START recaptcha_execute]
    private void executeLoginAction(View view) {

    }

    private void executeRedeemAction(View view) {

    }
    // [END recaptcha_execute]
}
