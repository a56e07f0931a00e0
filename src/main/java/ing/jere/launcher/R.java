package ing.jere.launcher;

// This file will be generated automatically from resources in your project.
// You should not modify this file.

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
	
	private R() {
		// deliberately private
	}

	public static final class color {
		public static int field = 0x7f020004;
		public static int lime = 0x7f020005;

		private color() {
			// deliberately private
		}
	}

	public static final class drawable {
		public static int ic_fg = 0x7f040006;

		private drawable() {
			// deliberately private
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f080000;

		private mipmap() {
			// deliberately private
		}
	}

	public static final class string {
		public static int app_name = 0x7f090001;
		public static int lock_desc = 0x7f090009;
		public static int lock_label = 0x7f09000a;
		public static int notif_label = 0x7f09000b;

		private string() {
			// deliberately private
		}
	}

	public static final class style {
		public static int Theme_JRL = 0x7f0a0005;

		private style() {
			// deliberately private
		}
	}

	public static final class xml {
		public static int lock_service = 0x7f0c0000;

		private xml() {
			// deliberately private
		}
	}
}
