// Stand-in for the android-styled-dialogs library's eu.inmite.android.lib.dialogs.ISimpleDialogListener:
// what a SimpleDialogFragment's buttons call on its target fragment or activity.
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {

	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);
}
