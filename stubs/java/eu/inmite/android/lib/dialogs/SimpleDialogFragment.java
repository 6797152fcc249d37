// Stand-in for the android-styled-dialogs library's eu.inmite.android.lib.dialogs.SimpleDialogFragment:
// a dialog with a title, a message and negative / positive buttons that call ISimpleDialogListener
// on the target fragment if it has one, else on the activity, with the request code.
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class SimpleDialogFragment extends BaseDialogFragment {
	private static final String TAG = "simple_dialog";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE = "positive";
	private static final String ARG_NEGATIVE = "negative";
	private static final String ARG_REQUEST_CODE = "request_code";

	public static SimpleDialogBuilder createBuilder(Context context,
			FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(fragmentManager);
	}

	@Override
	protected Builder build(Builder builder) {
		Bundle args = getArguments();
		final int requestCode = args.getInt(ARG_REQUEST_CODE);
		if (args.getInt(ARG_TITLE) != 0) {
			builder.setTitle(args.getInt(ARG_TITLE));
		}
		if (args.getInt(ARG_MESSAGE) != 0) {
			int pad = (int) (16 * getResources().getDisplayMetrics().density);
			TextView message = new TextView(getActivity());
			message.setText(args.getInt(ARG_MESSAGE));
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			message.setPadding(pad, pad / 2, pad, pad / 2);
			builder.setView(message);
		}
		if (args.getInt(ARG_POSITIVE) != 0) {
			builder.setPositiveButton(args.getInt(ARG_POSITIVE), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ISimpleDialogListener listener = listener();
					dismiss();
					if (listener != null) {
						listener.onPositiveButtonClicked(requestCode);
					}
				}
			});
		}
		if (args.getInt(ARG_NEGATIVE) != 0) {
			builder.setNegativeButton(args.getInt(ARG_NEGATIVE), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ISimpleDialogListener listener = listener();
					dismiss();
					if (listener != null) {
						listener.onNegativeButtonClicked(requestCode);
					}
				}
			});
		}
		return builder;
	}

	private ISimpleDialogListener listener() {
		Fragment target = getTargetFragment();
		if (target instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) target;
		}
		if (getActivity() instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) getActivity();
		}
		return null;
	}

	/** Collects the texts (string resource ids) and request code, then shows the dialog. */
	public static class SimpleDialogBuilder {
		private final FragmentManager fragmentManager;
		private final Bundle args = new Bundle();

		SimpleDialogBuilder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
			args.putInt(ARG_REQUEST_CODE, -1);
		}

		public SimpleDialogBuilder setTitle(int titleId) {
			args.putInt(ARG_TITLE, titleId);
			return this;
		}

		public SimpleDialogBuilder setMessage(int messageId) {
			args.putInt(ARG_MESSAGE, messageId);
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(int textId) {
			args.putInt(ARG_POSITIVE, textId);
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(int textId) {
			args.putInt(ARG_NEGATIVE, textId);
			return this;
		}

		/** The code the listener gets back; -1 if none is set. */
		public SimpleDialogBuilder setRequestCode(int requestCode) {
			args.putInt(ARG_REQUEST_CODE, requestCode);
			return this;
		}

		public DialogFragment show() {
			SimpleDialogFragment fragment = new SimpleDialogFragment();
			fragment.setArguments(args);
			fragment.show(fragmentManager, TAG);
			return fragment;
		}
	}
}
