/*
 * Launcher screen that at once starts MainActivity with the home page URL in the "url" extra and
 * then finishes, so it leaves no screen behind.
 */
package co.telnofen.bxsdkdemo.ui.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.telnofen.bxsdkdemo.MainActivity;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", "http://m.site-one.example/");
        startActivity(intent);
        finish();
    }
}
