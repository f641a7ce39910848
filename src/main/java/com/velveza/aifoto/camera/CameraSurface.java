/*
 * The constructor opens the back camera at once. The surface callbacks then attach it to the
 * holder, restart the preview when the surface changes, and release it when the surface is
 * destroyed. mCamera is shared by initialCamera and the callbacks. After surfaceDestroyed it is
 * null, and surfaceCreated reopens the back-facing camera, whichever way the camera faced before.
 * Failures to open or attach are only printed, which can leave mCamera null or without a display.
 */
package com.velveza.aifoto.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * SurfaceView showing the preview of the android.hardware.Camera it opens
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;

	public CameraSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		initialCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	public Camera getCamera() {
		return mCamera;
	}

	/** Opens the first camera facing the given way (CameraInfo.CAMERA_FACING_BACK/FRONT) onto this surface */
	public void initialCamera(int cameraFacing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Falls back to camera 0 when no camera faces the requested way.
		int id = 0;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == cameraFacing) {
				id = i;
				break;
			}
		}
		try {
			mCamera = Camera.open(id);
			Camera.getCameraInfo(id, info);
			// getRotation returns a Surface.ROTATION_* index from 0 to 3, so multiplying by 90
			// gives degrees.
			int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			// Front cameras mirror the preview, so the sum is negated. Example: a front sensor at
			// 270 with rotation 0 gives (360 - 270) % 360 = 90. A back sensor at 90 with rotation
			// 90 gives 0.
			mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360);
			// When the surface is not ready yet, as when called from the constructor,
			// surfaceCreated attaches the preview later.
			if (getHolder().getSurface() != null && getHolder().getSurface().isValid())
				mCamera.setPreviewDisplay(getHolder());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera == null) initialCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
			if (mCamera != null) mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) return;
		try {
			// The preview is stopped before the holder is re-attached and started again only here,
			// so it runs only once the surface has a size.
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null) return;
		mCamera.stopPreview();
		mCamera.release();
		// Clearing the field lets surfaceCreated open a camera again when the surface comes back.
		mCamera = null;
	}
}
