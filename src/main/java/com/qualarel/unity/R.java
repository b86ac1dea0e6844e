package com.qualarel.unity;

public final class R {

	private R() {
	}

	public static final class id {
		public static int native_share_app_icon    = 0x7f090082;
		public static int native_share_app_name    = 0x7f090083;
		public static int native_share_grid_view_holder = 0x7f090084;

		private id() {
		}
	}

	public static final class layout {
		public static int native_share_custom_dialog_holder = 0x7f0c0023;
		public static int native_share_grid_element = 0x7f0c0024;
		public static int native_share_grid_view    = 0x7f0c0025;

		private layout() {
		}
	}

	public static final class style {
		public static int Theme_NativeShareTransparent = 0x7f10012d;

		private style() {
		}
	}
}
