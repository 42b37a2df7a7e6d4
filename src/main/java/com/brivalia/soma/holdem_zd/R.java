package com.brivalia.soma.holdem_zd;

public final class R {

    public static final class string {
        public static final int app_name           = 0x7f030000;
        public static final int channel            = 0x7f030001;
        public static final int copy_fial          = 0x7f030002;
        public static final int copy_success       = 0x7f030003;
        public static final int issplit            = 0x7f030004;
        public static final int soma_appSecret     = 0x7f030005;
        public static final int soma_appid         = 0x7f030006;
        public static final int soma_gust_fial     = 0x7f030007;
        public static final int soma_login_file_1  = 0x7f030008;
        public static final int soma_login_file_2  = 0x7f030009;
        public static final int soma_login_file_3  = 0x7f03000a;
        public static final int soma_pay_file_1    = 0x7f03000b;
        public static final int soma_pay_file_2    = 0x7f03000c;
        public static final int soma_pay_file_3    = 0x7f03000d;
    }

    public static final class mipmap {
        public static final int ic_launcher                      = 0x7f020000;
    }

    public static final class attr {

    }
}
