/*
 * Stand-in for the operator SDK's configuration: what the game sets through the builder.
 */
package cn.m4399.operate;

import android.content.Context;

public class OperateCenterConfig {
	public enum PopLogoStyle {
		POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR
	}

	public enum PopWinPosition {
		POS_LEFT, POS_RIGHT, POS_TOP, POS_BOTTOM
	}

	private int orientation;
	private boolean debugEnabled;
	private PopLogoStyle popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
	private PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;
	private String gameKey;

	@Override
	public String toString() {
		return "OperateCenterConfig{gameKey=" + gameKey + ", orientation=" + orientation + ", debug="
				+ debugEnabled + ", logo=" + popLogoStyle + ", position=" + popWinPosition + "}";
	}

	public static class Builder {
		private final OperateCenterConfig config = new OperateCenterConfig();

		public Builder(Context context) {
		}

		public Builder setOrientation(int orientation) {
			config.orientation = orientation;
			return this;
		}

		public Builder setDebugEnabled(boolean debugEnabled) {
			config.debugEnabled = debugEnabled;
			return this;
		}

		public Builder setPopLogoStyle(PopLogoStyle style) {
			config.popLogoStyle = style;
			return this;
		}

		public Builder setPopWinPosition(PopWinPosition position) {
			config.popWinPosition = position;
			return this;
		}

		public Builder setGameKey(String gameKey) {
			config.gameKey = gameKey;
			return this;
		}

		public OperateCenterConfig build() {
			return config;
		}
	}
}
