/*
 * Static bridge that puts text on the clipboard through the GameAndroid stored by init, so init
 * must run before SetCopyTextContents.
 */
package com.galtavia.nvhanzi;

import android.util.Log;

public class ClipBoardInterface {
	
	public static void SetCopyTextContents(String mContents)
	{
		Log.d("", "****************************************\n");
		mContext.SetCopyTextContents(mContents);	
	}
	
	public static void init (GameAndroid instance) {
		mContext = instance;
	}
	
	private static GameAndroid mContext=null;
}
