package ru.rustore.sdk.install.referrer;

public final class R {
    private R() {
    }

    public static final class raw {
        private raw() {
        }

        public static int sdk_install_referrer_ministry_of_digital_root = 2131755047;
        public static int sdk_install_referrer_ministry_of_digital_sub_2024 = 2131755048;
    }
}
