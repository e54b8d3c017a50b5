/*
 * Runs one password screen in three modes: setting a password, unlocking, and checking the current
 * password before a new one is set. The mode comes from the launch intent, defaulting to the lock
 * screen, and onConfirm tests the typed text against LockerManager's stored password, then
 * finishes, marks the app unlocked, or switches from checking to setting in place.
 */
package com.lansavel.appcloner.locker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lansavel.appcloner.R;

import locker.LockerManager;

/**
 * The app locker: mode 1 sets a password, 2 is the lock screen, 3 checks the current password
 * before a new one is set.
 */
public class LockerActivity extends AppCompatActivity {

    public static final String EXTRA_MODE = "mode";
    public static final int MODE_SET = 1;
    public static final int MODE_LOCK = 2;
    public static final int MODE_VERIFY = 3;

    private int mode;
    private TextView title;
    private TextView message;
    private EditText password;

    public static void launch(Context context, int mode) {
        Intent intent = new Intent(context, LockerActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, since there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locker_activity);
        title = findViewById(R.id.tv_locker_title);
        message = findViewById(R.id.tv_locker_message);
        password = findViewById(R.id.et_password);
        findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        showMode(getIntent().getIntExtra(EXTRA_MODE, MODE_LOCK));
    }

    private void showMode(int mode) {
        this.mode = mode;
        // Any mode other than setting or checking gets the lock title.
        title.setText(mode == MODE_SET ? R.string.locker_set_title : mode == MODE_VERIFY ? R.string.locker_verify_title : R.string.locker_lock_title);
        message.setText("");
        // Clearing the field matters when checking turns into setting, so the old password isn't
        // left in the box.
        password.setText("");
    }

    private void onConfirm() {
        LockerManager locker = LockerManager.getInstance();
        String typed = password.getText().toString();
        if (mode == MODE_SET) {
            if (typed.isEmpty()) {
                message.setText(R.string.password_empty);
                return;
            }
            locker.setPassword(this, typed);
            finish();
        } else if (!typed.equals(locker.getPassword(this))) {
            message.setText(R.string.password_wrong);
            password.setText("");
        } else if (mode == MODE_VERIFY) {
            showMode(MODE_SET);
        } else {
            locker.setUnlocked(true);
            finish();
        }
    }

    /**
     * The lock screen can't be backed out of into the app.
     */
    @Override
    public void onBackPressed() {
        if (mode == MODE_LOCK) {
            // Sends the whole task to the back, leaving the lock screen on top for when it
            // returns.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
