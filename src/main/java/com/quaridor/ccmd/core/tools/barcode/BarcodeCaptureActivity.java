package com.quaridor.ccmd.core.tools.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.quaridor.shellfleet.R;

/**
 * Captures a loyalty card barcode and returns it under the extra "Barcode" with the result code
 * CommonStatusCodes.SUCCESS. The camera is a device that is not part of this build, so this is a
 * plain stand-in for it: the code is typed in and confirmed instead of being scanned.
 */
public class BarcodeCaptureActivity extends Activity {

    public static final String BARCODE_OBJECT = "Barcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText value = new EditText(this);
        value.setId(R.id.barcode_value);
        value.setHint(R.string.barcode_capture_hint);
        Button done = new Button(this);
        done.setId(R.id.barcode_done);
        done.setText(R.string.barcode_capture_done);
        done.setOnClickListener(v -> returnBarcode(value.getText().toString().trim()));
        layout.addView(value);
        layout.addView(done);
        setContentView(layout);
    }

    private void returnBarcode(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(BARCODE_OBJECT, new Barcode(code, code));
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }
}
