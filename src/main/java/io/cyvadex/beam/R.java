package io.cyvadex.beam;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f060058;
        public static int ic_launcher_foreground = 0x7f060059;
        public static int tv_banner = 0x7f060067;
    }

    public static final class layout {
        private layout() {}
        public static int beam_player_texture = 0x7f0a0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Beam = 0x7f0e002f;
        public static int Theme_Beam_Fullscreen = 0x7f0e0030;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_provider_paths = 0x7f100002;
    }
}
