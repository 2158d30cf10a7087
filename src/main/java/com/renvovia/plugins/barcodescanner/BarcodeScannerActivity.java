/*
 * Hosts an embedded camera barcode scanner whose decoding is driven by a CaptureManager created in
 * onCreate and fed every lifecycle callback. The pause button keeps its SCAN or PAUSE state in its
 * view tag and toggles decoding. The close button finishes with RESULT_CANCELED, and the switch
 * button flips between camera ids 0 and 1. A kioskMode extra hides the pause and camera controls,
 * shows a kiosk icon and sets the title from the title extra.
 */
package com.renvovia.plugins.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltavia.R;
import com.weltavia.iqmobile.IQUtils;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

public class BarcodeScannerActivity extends Activity {
	
	private CompoundBarcodeView barcodeScannerView;
    private CaptureManager capture;
    private ImageView mOnPause;//扫码是别是否暂停了，默认是 继续扫描的状态
    private ImageView mImgClose;
    private ImageView mSwitchCamera;
    private static int PAUSE = 2;//暂停扫描
    private static int SCAN = 1;//扫描中
    private TextView mTextViewScanning;
    private TextView mScannerStatus;
    private TextView mBarcodeScannerTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.barcodescanner_view);
        mOnPause=(ImageView)findViewById(R.id.btn_onPause);
        // Decoding starts below, so the initial tag is SCAN; the click handler reads this tag as
        // its only state.
        mOnPause.setTag(SCAN);
        mImgClose = (ImageView)findViewById(R.id.imageView_close);
        mSwitchCamera=(ImageView)findViewById(R.id.ib_toggle_camera);
        mTextViewScanning=(TextView)findViewById(R.id.tv_scanning);
        mScannerStatus=(TextView)findViewById(R.id.tv_scanner_status);
        barcodeScannerView = (CompoundBarcodeView)findViewById(R.id.barcode_scanner);
        mBarcodeScannerTitle = (TextView)findViewById(R.id.tv_title);

        //非手机设备上显示扫描状态文字
        if(!IQUtils.isPhone()){
            mScannerStatus.setVisibility(View.VISIBLE);
        }

        capture = new CaptureManager(this, barcodeScannerView);
        // Configures the scanner from the launching intent and any saved state before decoding
        // begins.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        boolean kioskMode = getIntent().getBooleanExtra("kioskMode", false);

        // Only visibility changes here; the hidden controls keep their listeners.
        if(kioskMode){
            LinearLayout toggleCamera = (LinearLayout) findViewById(R.id.toggle_camera);
            LinearLayout pause = (LinearLayout) findViewById(R.id.pause_scan);
            ImageView iconKioskMode = (ImageView) findViewById(R.id.iv_kiosk_mode);

            toggleCamera.setVisibility(View.INVISIBLE);
            pause.setVisibility(View.INVISIBLE);
            iconKioskMode.setVisibility(View.VISIBLE);

            mBarcodeScannerTitle.setText(getIntent().getStringExtra("title"));

        }

        //点击暂停 开始预览
    	mOnPause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The tag is an Integer set by this handler or onCreate, unboxed for comparison;
				// any value other than PAUSE is treated as scanning.
				if((Integer)view.getTag() == PAUSE)//当前已暂停，点击则继续扫描
				{
					mOnPause.setImageDrawable(getResources().getDrawable(R.drawable.scanpause));//开始扫描
					resumeDecoderThread();
					mOnPause.setTag(SCAN);
					mTextViewScanning.setText("Scanning...");
					mScannerStatus.setText("Pause Scanning");
				}else
				{
					mOnPause.setImageDrawable(getResources().getDrawable(R.drawable.scanbegin));//暂停扫描,显示暂停
					mTextViewScanning.setText("Paused...");
					// Stopping decoding is reversed by capture.decode() in resumeDecoderThread
					// rather than by resuming the view.
					pauseDecoderThread();
					mOnPause.setTag(PAUSE);
					mScannerStatus.setText("Resume Scanning");

				}
			}
		});
    	//点击关闭扫码预览
    	mImgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result carries the scan action with RESULT_CANCELED and no scan data.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        
      //切换按钮
        mSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraSettings settings = barcodeScannerView.getBarcodeView().getCameraSettings();

                // 按下的时候如果在扫描 暂停扫描
                if(barcodeScannerView.getBarcodeView().isPreviewActive()){
                    barcodeScannerView.pause();
                }

                // change the camera id
                if (settings.getRequestedCameraId() == 0) {
                    settings.setRequestedCameraId(1);
                } else {
                    settings.setRequestedCameraId(0);
                }

                // apply the new camera id and resume scanning
                barcodeScannerView.getBarcodeView().setCameraSettings(settings);

                // This also restarts a preview that was not active before the press.
                barcodeScannerView.resume();// 按下按钮的时候 继续返回扫码

            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle callback is forwarded to the CaptureManager, which manages the camera and
        // decoding across these states.
        capture.onResume();
    }
    /**
     * Used only by the pause button; it leaves the camera handling to the lifecycle callbacks.
     */
    public void pauseDecoderThread()
    {
    	barcodeScannerView.getBarcodeView().stopDecoding();
    }
    public void resumeDecoderThread()
    {
    	capture.decode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    /**
     * No request codes are handled here; the call only reaches the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

    }

}
