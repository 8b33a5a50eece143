package com.solnelio.uc;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int newsbg = 2130837505;
        public static final int progress = 2130837506;
        public static final int progressbg = 2130837507;
        public static final int updatebg = 2130837508;
    }

    public static final class string {
        public static final int androidupdate_btnexitgame = 2130903052;
        public static final int androidupdate_btnupdate = 2130903051;
        public static final int androidupdate_needupdate = 2130903049;
        public static final int androidupdate_notwifi = 2130903050;
        public static final int androidupdateerror_cannotopenfile = 2130903044;
        public static final int androidupdateerror_default = 2130903048;
        public static final int androidupdateerror_fileexception = 2130903043;
        public static final int androidupdateerror_notcomplete = 2130903041;
        public static final int androidupdateerror_removeerror = 2130903047;
        public static final int androidupdateerror_unziperror = 2130903045;
        public static final int androidupdateerror_unzipioerror = 2130903046;
        public static final int androidupdateerror_urlexception = 2130903042;
        public static final int androidupdatestate_allprogress = 2130903064;
        public static final int androidupdatestate_curprogress = 2130903063;
        public static final int androidupdatestate_curversion = 2130903061;
        public static final int androidupdatestate_downloadingapk = 2130903056;
        public static final int androidupdatestate_downloadingpackage = 2130903057;
        public static final int androidupdatestate_downloadingversion = 2130903053;
        public static final int androidupdatestate_downloadingziplist = 2130903055;
        public static final int androidupdatestate_extractingfirst = 2130903059;
        public static final int androidupdatestate_extractingprocessed = 2130903060;
        public static final int androidupdatestate_extractingzip = 2130903058;
        public static final int androidupdatestate_newversion = 2130903062;
        public static final int androidupdatestate_removeoldversion = 2130903054;
        public static final int app_name = 2130903040;
    }
}
