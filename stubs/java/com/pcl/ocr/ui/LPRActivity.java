// 替身：车牌识别界面（原为相机识别车牌）。这里手动输入车牌，点“确定”后以 RESULT_OK 和字符串附加值 card 返回
package com.pcl.ocr.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;

public class LPRActivity extends Activity {
    private EditText mPlateInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("车牌识别");
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        mPlateInput = new EditText(this);
        mPlateInput.setHint("请输入车牌号");
        mPlateInput.setSingleLine(true);
        layout.addView(mPlateInput);

        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String card = mPlateInput.getText().toString().trim().toUpperCase(Locale.ROOT);
                if (card.isEmpty()) {
                    Toast.makeText(LPRActivity.this, "请输入车牌号", Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("card", card));
                finish();
            }
        });
        layout.addView(confirm);
        setContentView(layout);
    }
}
