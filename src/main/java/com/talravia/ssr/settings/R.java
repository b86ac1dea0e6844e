package com.talravia.ssr.settings;

public final class R {

    private R() {
        // no-op
    }

    public static final class string {
        public static int ssr_settings_title = 0x7f0f0055;

        private string() {
            // no-op
        }
    }

    public static final class xml {
        public static int ssr_preferences = 0x7f120002;

        private xml() {
            // no-op
        }
    }

    public static final class drawable {
        public static int ssr_preference_card_bg = 0x7f080085;

        private drawable() {
            // no-op
        }
    }

    public static final class style {
        public static int SsrSettingsTheme = 0x7f1000dd;

        private style() {
            // no-op
        }
    }

    public static final class array {
        public static int graphics_mode_labels = 0x7f030000;
        public static int graphics_mode_values = 0x7f030001;

        private array() {
            // no-op
        }
    }
}
