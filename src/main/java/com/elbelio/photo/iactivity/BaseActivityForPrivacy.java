/*
 * Adds privacy behaviour for protected screens: when a user id is stored, forPrivacy sends the
 * user to a disguise screen, CipherDiskActivity or CalcActivity depending on the saved lock type.
 * While the shake_to_calc preference is on, it also watches the accelerometer and calls forPrivacy
 * directly on a hard enough shake, bypassing the foreground check in BaseActivity. Listening
 * starts in onResume and stops in onPause.
 */
package com.elbelio.photo.iactivity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.elbelio.photo.iapplication.AppConstants;

/**
 * 已经加密的界面继承此类，例如：加密相册，加密文件等
 *
 */

public class BaseActivityForPrivacy extends BaseActivity implements SensorEventListener {

    /**
     * Readings that arrive less than 100 ms after the last accepted one are dropped.
     */
    private static final int UPDATE_INTERVAL_TIME = 100;
    /**
     * Static, so once raised the value applies to every instance.
     */
    private static int SPEED_THRESHOLD = 1000;

    private SensorManager sensorManager;
    private Sensor sensor;
    private long lastUpdateTime;
    private float lastX;
    private float lastY;
    private float lastZ;
    private boolean mShakeToCalc;

    @Override
    public void forPrivacy(){
        super.forPrivacy();

        // The static pause flag, when set, suppresses the redirect entirely.
        if (mIsPausePrivate) return;

        if (!TextUtils.isEmpty(mUserId)){
            //跳转到伪装页面
            int uiType = mPreferences.getInt(AppConstants.KEY_LOCK_TYPE, 0);
            Intent intent = new Intent();
            if (uiType == 0){
                intent.setClass(mContext, CipherDiskActivity.class);

            }else {
                intent.setClass(mContext, CalcActivity.class);
            }
            startActivity(intent);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // On one device brand the threshold doubles to 2000, so a harder shake is needed there.
        if (Build.BRAND.toLowerCase().contains("oppo")) {
            SPEED_THRESHOLD = 2000;
        }

        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager!=null){
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        mShakeToCalc = mPreferences.getBoolean("shake_to_calc",false);
        if (mShakeToCalc){
            if(sensor!=null){
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }else {
            // Unregistering here covers the setting having been switched off since the last
            // resume.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event){
        long currentUpdateTime = System.currentTimeMillis();
        long timeInterval = currentUpdateTime - lastUpdateTime;
        if (timeInterval < UPDATE_INTERVAL_TIME) return;
        // The timestamp and last values update only for accepted readings, so each delta spans at
        // least 100 ms.
        lastUpdateTime = currentUpdateTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // Scaled rate of change: a delta of (3, 4, 0) over 100 ms gives 5 / 100 × 10000 = 500,
        // below 1000, while a delta of 12 over the same time gives 1200 and triggers. The first
        // reading is compared against zeros over a very long interval, so it yields a tiny value.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
        if (speed >= SPEED_THRESHOLD){
            forPrivacy();
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i){

    }


}
