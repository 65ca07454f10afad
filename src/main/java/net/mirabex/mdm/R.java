package net.mirabex.mdm;

public final class R {
    public static final class drawable {
        public static final int mirabex = 0x7f010000;
    }

    public static final class xml {
        public static final int device_admin = 0x7f040000;
        public static final int network_security_config = 0x7f040001;
    }

    public static final class style {
        public static final int MdmTheme = 0x7f030000;
    }

    public static final class string {
        public static final int released_back = 0x7f020000;
        public static final int released_body = 0x7f020001;
        public static final int released_check = 0x7f020002;
        public static final int released_failed_title = 0x7f020003;
        public static final int released_logo = 0x7f020004;
        public static final int released_open = 0x7f020005;
        public static final int released_steps = 0x7f020006;
        public static final int released_title = 0x7f020007;
        public static final int released_warn = 0x7f020008;
    }
}
