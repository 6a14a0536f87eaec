/*
 * Shows the splash layout for two seconds. It then makes sure the app folder exists, opens the
 * login screen with a fade and finishes itself, so Back does not return to it.
 */
package com.talbefen.talbefen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class splash_screen extends AppCompatActivity {
    funciones fu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        //Objetos

        fu = new funciones();

        // Created on the main thread, this Handler uses the main looper, so the delayed work runs
        // on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fu.generar_carpeta();

                Intent intent = new Intent(splash_screen.this, LoginActivity.class);
                startActivity(intent);
                splash_screen.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        }, 2000);
    }
}
