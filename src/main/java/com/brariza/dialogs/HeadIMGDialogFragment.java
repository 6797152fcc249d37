/*
 * Offers three tappable choices for a new picture: camera, gallery and cancel. When external
 * storage is mounted, the camera choice makes sure a BrariZa/img folder exists and builds a .png
 * path there named by the current time. It then starts the camera with request code 2, told to
 * write to that path, and sends the path to the listener. The gallery choice starts an image pick
 * with request code 1. Both are started on the activity, so results go to its onActivityResult,
 * not to this fragment. Every choice dismisses the dialog.
 */
package com.brariza.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.brariza.interfaces.IDialogDoneListener;
import com.brimetra.brariza.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.io.File;

public class HeadIMGDialogFragment extends BaseDialogFragment {

	/**
	 * Null when neither the target fragment nor the activity implements IDialogDoneListener; only
	 * the camera choice uses it.
	 */
	IDialogDoneListener mListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Fragment targetFragment = getTargetFragment();
		if ((targetFragment != null)
				&& (targetFragment instanceof IDialogDoneListener)) {
			mListener = (IDialogDoneListener) targetFragment;
		} else if (getActivity() instanceof IDialogDoneListener) {
			mListener = (IDialogDoneListener) getActivity();
		}
	}

	@Override
	protected Builder build(Builder builder) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.modify_head_img, null);
		v.findViewById(R.id.tv_modify_head_img_photo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 检查SD卡是否挂载
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							Intent intentCamera = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);

							// Created on first use so the camera app has a folder to write into.
							File dir = new File(
									Environment.getExternalStorageDirectory()
											.getPath() + "/BrariZa/img/");
							if (!dir.exists()) {
								dir.mkdirs();
							}
							// Naming by System.currentTimeMillis gives each capture a new file
							// instead of overwriting the last one.
							String strCameraPath = Environment
									.getExternalStorageDirectory().getPath()
									+ "/BrariZa/img/"
									+ System.currentTimeMillis() + ".png";
							// 拍照结果的保存位置
							Uri u = Uri.fromFile(new File(strCameraPath));
							intentCamera.putExtra("orientation", 0);
							intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, u);

							getActivity().startActivityForResult(intentCamera,
									2);
							// The path goes out as HEADIMG as soon as the camera starts, before any
							// photo exists.
							mListener.onDialogDone(IDialogDoneListener.HEADIMG, strCameraPath);

						} else {

							// Without mounted storage, no camera starts and no path is reported;
							// the dismiss below still runs.
							Toast.makeText(getActivity(),
									getString(R.string.insert_sdcard),
									Toast.LENGTH_SHORT).show();
						}
						dismiss();

					}

				});
		v.findViewById(R.id.tv_modify_head_img_album).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_PICK,
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// Request code 1 lets the activity tell a gallery pick from a camera shot,
						// which uses 2.
						getActivity().startActivityForResult(intent,
								1);
						dismiss();
					}
				});
		v.findViewById(R.id.tv_modify_head_img_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		builder.setView(v);

		return builder;
	}
}
