/*
 * Hosts a hidden debug screen that lists stored reservations and, once a password whose SHA-256
 * matches a constant is entered, reveals controls for the server choice and beacon debugging.
 * Settings are read from SettingDataStore in onCreate and kept in the settings field. onPause
 * copies the radio choice and toggle state into that same object and saves it.
 */
package com.obtalor.tcms.tcms.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.util.CommonUtils;
import app.util.LogUtil;
import app.util.SettingDataStore;

import com.obtalor.tcms.tcms.R;
import com.obtalor.tcms.tcms.activity.base.BaseActivity;
import com.obtalor.tcms.tcms.datas.SettingData;
import com.obtalor.tcms.tcms.network.datas.ReservationData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class DebugActivity extends BaseActivity implements View.OnClickListener {
    public LinearLayout enterLayout;
    public EditText passwordInput;
    public TextView reservationText;
    public LinearLayout debugLayout;
    public RadioGroup serverGroup;
    public ToggleButton beaconToggle;
    public SettingData settings;
    /** SHA-256 of the debug password, in upper-case hex: the password itself is not kept in the app. */
    public static final String PASSWORD_SHA256 = "5A081B8F18DBA74C639F6D99271434FD84F0EE145069572FF9A95FE2B27303CC";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        debugLayout = (LinearLayout) findViewById(R.id.ll_debug);
        enterLayout = (LinearLayout) findViewById(R.id.ll_enter);
        passwordInput = (EditText) findViewById(R.id.et_pass);
        reservationText = (TextView) findViewById(R.id.tv_reservation);

        // If the store returns null or the list is null, the reservation view keeps its layout
        // text. An empty list shows a no-reservations message instead.
        SettingData settingData = SettingDataStore.load(this);
        if (settingData != null) {
            ArrayList<ReservationData> reservationDatas = settingData.getReservationDatas();
            if (reservationDatas != null) {
                if (reservationDatas.size() == 0) {
                    reservationText.setText("예약 없음");
                } else {
                    String txt = "";
                    for (int i = 0; i < reservationDatas.size(); i++) {
                        // Each reservation adds three lines: id, car number, Bluetooth address.
                        // Two reservations give six lines, and the string is rebuilt on each pass.
                        txt = LogUtil.newBuilder(txt).append(reservationDatas.get(i).getReservId()).append("\n")
                                                                .append(reservationDatas.get(i).getCarNumber()).append("\n")
                                                                .append(reservationDatas.get(i).getBtAddress()).append("\n").toString();
                    }
                    reservationText.setText(txt);
                }
            }
        }


        beaconToggle = (ToggleButton) findViewById(R.id.toggleBeacon);
        // This is a second load into a separate object. It, not settingData, is the object onPause
        // edits and saves.
        settings = SettingDataStore.load(this);
        beaconToggle.setChecked(settings.getBeaconDebug());

        serverGroup = (RadioGroup) findViewById(R.id.RG_Server);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_enter_pass) {
            String password = passwordInput.getText().toString();
            // Only the hash is compared, case-sensitively through equals, so the hex from sha256
            // must use the constant's letter case.
            if (password != null && PASSWORD_SHA256.equals(sha256(password))) {
                debugLayout.setVisibility(View.VISIBLE);
                enterLayout.setVisibility(View.GONE);

                // The password field is now hidden, so the keyboard tied to its window is
                // dismissed.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            } else {
                Toast.makeText(this, "Wrong Password", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hex-encodes each digest byte in order through CommonUtils.byteToHex. If SHA-256 is
     * unavailable, the error is logged and the builder is returned with nothing appended.
     */
    private static String sha256(String text) {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(CommonUtils.byteToHex(b));
            }
        } catch (NoSuchAlgorithmException e) {
            LogUtil.logError(e, LogUtil.newBuilder("sha256 :"), "DebugActivity");
        }
        return hex.toString();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This runs on every pause, whether or not the debug panel was unlocked. An id that
        // matches none of the three buttons, such as when nothing is checked, leaves the server
        // type unchanged.
        switch (serverGroup.getCheckedRadioButtonId()) {
            case R.id.rb_dev1:
                settings.setServerType(SettingData.DEV_SERVER1);
                break;
            case R.id.rb_dev2:
                settings.setServerType(SettingData.DEV_SERVER2);
                break;
            case R.id.rb_com:
                settings.setServerType(SettingData.COMMON_SERVER);
                break;
        }
        if (beaconToggle.isChecked()) {
            settings.setBeaconDebug(true);
        } else {
            settings.setBeaconDebug(false);
        }
        // Saves both changes together. Without this call, the edits to settings would stay only in
        // memory.
        SettingDataStore.save(this, settings);
    }
}
