// Stand-in for the android-styled-dialogs library's eu.inmite.android.lib.dialogs.BaseDialogFragment:
// a support DialogFragment whose subclass fills a Builder (title, own view, negative and positive
// buttons); the dialog may have its own background and may sit at the bottom of the screen.
package eu.inmite.android.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseDialogFragment extends DialogFragment {
	private Drawable background;
	private boolean fromBottom;

	/** The dialog window's background, e.g. a transparent one for a layout with its own. */
	public void setBackground(Drawable background) {
		this.background = background;
	}

	/**
	 * Shows the dialog across the bottom of the screen. animStyle is not used: the dialog just
	 * appears there.
	 */
	public void setFromBottom(boolean fromBottom, int animStyle) {
		this.fromBottom = fromBottom;
	}

	/** Fills builder with the dialog's content and returns it. */
	protected abstract Builder build(Builder builder);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(build(new Builder(getActivity())).create());
		if (background != null) {
			dialog.getWindow().setBackgroundDrawable(background);
		}
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (fromBottom && getDialog() != null) {
			Window window = getDialog().getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/** The parts of a dialog: an optional title, view and negative / positive buttons. */
	public static class Builder {
		private final Context context;
		private int titleId;
		private View view;
		private int positiveId, negativeId;
		private View.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			this.titleId = titleId;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int textId, View.OnClickListener listener) {
			positiveId = textId;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, View.OnClickListener listener) {
			negativeId = textId;
			negativeListener = listener;
			return this;
		}

		/** The dialog's content: title, view, then a row of negative and positive buttons. */
		public View create() {
			int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			if (titleId != 0) {
				TextView title = new TextView(context);
				title.setText(titleId);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setPadding(pad, pad, pad, pad / 2);
				root.addView(title);
			}
			if (view != null) {
				root.addView(view);
			}
			if (positiveId != 0 || negativeId != 0) {
				LinearLayout buttons = new LinearLayout(context);
				buttons.setOrientation(LinearLayout.HORIZONTAL);
				buttons.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
				addButton(buttons, negativeId, negativeListener);
				addButton(buttons, positiveId, positiveListener);
				root.addView(buttons);
			}
			return root;
		}

		private void addButton(LinearLayout row, int textId, View.OnClickListener listener) {
			if (textId == 0) {
				return;
			}
			Button button = new Button(context);
			button.setText(textId);
			button.setOnClickListener(listener);
			row.addView(button, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
