/*
 * Splash screen that stores the app version, shows a full-screen layout, and after a delay opens
 * LoginActivity and closes itself.
 */
package com.quanetia.easytimepro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.quanetia.easytimepro.R;
import com.quanetia.easytimepro.utils.AppUtils;
import com.quanetia.easytimepro.utils.PreferencesUtils;

public final class MyWelcomeActivity extends Activity {

    /**
     * 保存版本号并延时跳转到登录页
     */
    private void initView(){
        // Saved on every launch under the APP_Version key.
        PreferencesUtils.putString("APP_Version", AppUtils.INSTANCE.getVersion( this));

        //延时跳转到登录页
        // After 1500 ms opens login with Login_Type "1". The splash then finishes so Back does not
        // return to it.
        getWindow().getDecorView().postDelayed(()->{
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("Login_Type","1");
            startActivity(intent);
            finish();
        }, 1500);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies a fade to each finish of this activity, including the one inside the delayed
        // jump.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_welcome);

        initView();
    }
}
