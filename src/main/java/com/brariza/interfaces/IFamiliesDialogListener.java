/*
 * Callbacks for a list dialog: either it was cancelled or an item was picked at a position.
 */
package com.brariza.interfaces;

public interface IFamiliesDialogListener {
	public void onFamiliesDialogCancel();
    public void onListItemSelected(String item,int position);
}
