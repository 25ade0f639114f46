package io.github.valmerex.xiangliu;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int xiangliu_app_icon = 2130771968;
        public static int xiangliu_drag_01 = 2130771969;
        public static int xiangliu_drag_02 = 2130771970;
        public static int xiangliu_drag_03 = 2130771971;
        public static int xiangliu_idle_01 = 2130771972;
        public static int xiangliu_idle_02 = 2130771973;
        public static int xiangliu_idle_03 = 2130771974;
        public static int xiangliu_idle_04 = 2130771975;
        public static int xiangliu_idle_05 = 2130771976;
        public static int xiangliu_idle_06 = 2130771977;
        public static int xiangliu_jump_00 = 2130771978;
        public static int xiangliu_jump_01 = 2130771979;
        public static int xiangliu_jump_02 = 2130771980;
        public static int xiangliu_jump_03 = 2130771981;
        public static int xiangliu_jump_04 = 2130771982;
        public static int xiangliu_perch = 2130771983;
        public static int xiangliu_run_01 = 2130771984;
        public static int xiangliu_run_02 = 2130771985;
        public static int xiangliu_run_03 = 2130771986;
        public static int xiangliu_run_04 = 2130771987;
        public static int xiangliu_run_05 = 2130771988;
        public static int xiangliu_run_06 = 2130771989;
        public static int xiangliu_run_07 = 2130771990;
        public static int xiangliu_run_08 = 2130771991;
    }

    public static final class raw {
        private raw() {}

        public static int xiangliu_clean_reference_20s = 2130837504;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130903040;
    }
}
