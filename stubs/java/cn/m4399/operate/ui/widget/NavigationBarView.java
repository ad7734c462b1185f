/*
 * Stand-in for the operator SDK's navigation bar: a title and the back_to_game button
 * (layout m4399_ope_view_navigation_bar).
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class NavigationBarView extends LinearLayout {
	private final TextView mTitle;

	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0x30, 0x30, 0x38));
		LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_ope_view_navigation_bar"), this);
		mTitle = (TextView) findViewById(FtnnRes.RId("navigation_title"));
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}
}
