package com.belribex.Zxing.qrc;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.belribex.taskkiller.Constant;
import com.belribex.taskkiller.R;
import com.belribex.taskkiller.ScanListActivity;
import com.belribex.taskkiller.SettingUtils;
import com.belribex.taskkiller.TeamTodoListHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

/**
 * 二维码扫描:单条扫描返回内容,批量扫描转到扫描结果列表,团队二维码加入团队
 *
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	Camera camera;
	SurfaceHolder holder;
	boolean hasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
		SurfaceView sfvPreview = (SurfaceView) findViewById(R.id.sfv_preview);
		sfvPreview.getHolder().addCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * 预览帧(NV21,前width*height字节为亮度)中找二维码,找不到则等下一帧
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (Exception e) {
			return;
		}
		camera.setPreviewCallback(null);
		handleResult(result.getText());
	}

	private void handleResult(String content) {
		if (content.startsWith(Constant.JOIN_TEAM)) {//团队二维码
			new TeamTodoListHelper(this).joinTeam(content, SettingUtils.getLogonName(this));
			Toast.makeText(this, "已申请加入团队", Toast.LENGTH_LONG).show();
		} else if (Constant.SINGLE_SCAN.equals(getIntent().getStringExtra(Constant.SCAN_TYPE))) {//单条扫描
			Intent data = new Intent();
			data.putExtra("content", content);
			setResult(RESULT_OK, data);
		} else {//批量扫描
			Intent intent = new Intent(this, ScanListActivity.class);
			intent.putExtra("content", content);
			intent.putExtra(Constant.SCAN_FROM, getIntent().getStringExtra(Constant.SCAN_FROM));
			intent.putExtra("TASKID", getIntent().getStringExtra("TASKID"));
			startActivity(intent);
		}
		finish();
	}
}
