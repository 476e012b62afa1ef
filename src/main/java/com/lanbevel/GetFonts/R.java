package com.lanbevel.GetFonts;

public final class R {
    private R() {}
    public static final class color {
        public static final int black=0x7f050021;
        public static final int purple_200=0x7f05024e;
        public static final int purple_500=0x7f05024f;
        public static final int purple_700=0x7f050250;
        public static final int teal_200=0x7f05025d;
        public static final int teal_700=0x7f05025e;
        public static final int white=0x7f050261;
        private color() {}
    }
    public static final class drawable {
        public static final int ic_launcher_background=0x7f070083;
        public static final int ic_launcher_foreground=0x7f070084;
        private drawable() {}
    }
    public static final class id {
        public static final int archivingProgress=0x7f080051;
        public static final int checkBoxFontHash=0x7f080070;
        public static final int checkBoxFontName=0x7f080071;
        public static final int checkBoxPresent=0x7f080072;
        public static final int checkBoxSent=0x7f080073;
        public static final int checkBoxTechnicalLog=0x7f080074;
        public static final int copyClipboard=0x7f080088;
        public static final int linearLayout=0x7f0800f3;
        public static final int sendingProgress=0x7f080179;
        public static final int technicalLog=0x7f0801ae;
        public static final int tl=0x7f0801c3;
        private id() {}
    }
    public static final class layout {
        public static final int activity_main=0x7f0b001c;
        private layout() {}
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f0d0000;
        public static final int ic_launcher_round=0x7f0d0001;
        private mipmap() {}
    }
    public static final class string {
        public static final int app_name=0x7f0f001c;
        private string() {}
    }
    public static final class style {
        public static final int Theme_GetFonts=0x7f100201;
        private style() {}
    }
    public static final class xml {
        public static final int backup_rules=0x7f120000;
        public static final int data_extraction_rules=0x7f120001;
        private xml() {}
    }
}
