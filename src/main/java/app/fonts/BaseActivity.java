package app.fonts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import app.action2.ApiActionManager;

public class BaseActivity extends AppCompatActivity {
    private AppCompatActivity activity = this;

    @Override
    protected void onCreate(Bundle bundle) {
        // The shared action context is initialised with this activity before superclass onCreate
        // runs.
        try {
            ApiActionManager.Companion.getManager().init(this);
            super.onCreate(bundle);
        } catch (ApiException unused) {
        }
    }
}
