/*
 * Contract through which profile dialogs hand back a chosen value, tagged with one of the field
 * codes declared here.
 */
package com.brariza.interfaces;

public interface IDialogDoneListener {
    final int HEADIMG = 0;
    final int NICKNAME = 1;
    final int SEX = 2;
    final int BIRTHDAY = 3;
    final int HEIGHT = 4;
    final int WEIGHT = 5;
    final int RELATION = 6;
    final int PUSHTIME = 7;
	public void onDialogDone(int which,String result);
}
