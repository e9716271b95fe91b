package quarero.redo.ble.readwrite2;

public final class R {
    public static final class drawable {
        public static final int connect_selector=0x7f020053;
        public static final int edittext2_background=0x7f020057;
        public static final int edittext_background=0x7f020058;
        public static final int setting_btn_selector=0x7f02008c;
        public static final int setting_selector=0x7f02008d;
        public static final int xlistview_arrow=0x7f0200f1;
    }
    public static final class string {
        public static final int ClearData=0x7f08002a;
        public static final int action_scan=0x7f08002b;
        public static final int action_stop=0x7f08002c;
        public static final int app_ble_low_version=0x7f08002e;
        public static final int app_ble_not_have=0x7f08002f;
        public static final int app_ble_off=0x7f080030;
        public static final int app_no_ble_device=0x7f080032;
        public static final int ble_not_supported=0x7f080034;
        public static final int bt_unavailable=0x7f080036;
        public static final int close=0x7f080038;
        public static final int read_manufacturer_name=0x7f08004b;
        public static final int read_serial_number=0x7f08004c;
        public static final int ref=0x7f08004d;
        public static final int send=0x7f08004e;
        public static final int write_alert_level=0x7f0800b7;
        public static final int xlistview_footer_hint_normal=0x7f0800b8;
        public static final int xlistview_footer_hint_ready=0x7f0800b9;
        public static final int xlistview_header_hint_loading=0x7f0800ba;
        public static final int xlistview_header_hint_normal=0x7f0800bb;
        public static final int xlistview_header_hint_ready=0x7f0800bc;
        public static final int xlistview_header_last_time=0x7f0800bd;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b008e;
        public static final int AppTheme=0x7f0b008f;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0a001a;
        public static final int activity_vertical_margin=0x7f0a004d;
    }
    public static final class id {
        public static final int Button02=0x7f0f00c2;
        public static final int LinearLayout1=0x7f0f0289;
        public static final int btnConnect=0x7f0f0161;
        public static final int btnPowerOff=0x7f0f0164;
        public static final int btnRefresh=0x7f0f00c1;
        public static final int btnSend=0x7f0f0163;
        public static final int btnSetting=0x7f0f0160;
        public static final int content=0x7f0f028a;
        public static final int date=0x7f0f028b;
        public static final int device_address=0x7f0f0281;
        public static final int device_name=0x7f0f0280;
        public static final int device_rssi=0x7f0f0282;
        public static final int etAddress=0x7f0f0165;
        public static final int etSendData=0x7f0f0162;
        public static final int list=0x7f0f0167;
        public static final int listData=0x7f0f016a;
        public static final int read_manufacturer_name_button=0x7f0f00be;
        public static final int read_serial_number_button=0x7f0f00bf;
        public static final int textView1=0x7f0f00c3;
        public static final int textView2=0x7f0f0166;
        public static final int textView3=0x7f0f0168;
        public static final int tvClear=0x7f0f0169;
        public static final int write_alert_level_button=0x7f0f00c0;
        public static final int radioGroup1=0x7f0f0101;
        public static final int radioGroup2=0x7f0f0107;
        public static final int radio0=0x7f0f0102;
        public static final int radio1=0x7f0f0103;
        public static final int etNumber=0x7f0f0104;
        public static final int etUnit=0x7f0f0105;
        public static final int etHeight=0x7f0f0106;
        public static final int radio3=0x7f0f0108;
        public static final int radio4=0x7f0f0109;
        public static final int radio5=0x7f0f010a;
        public static final int btnAge=0x7f0f010b;
        public static final int btnType=0x7f0f010c;
        public static final int btnAuto=0x7f0f010d;
        public static final int btnCancel=0x7f0f010e;
        public static final int btnSave=0x7f0f010f;
        public static final int xlistview_footer_content=0x7f0f02d7;
        public static final int xlistview_footer_hint_textview=0x7f0f02d9;
        public static final int xlistview_footer_progressbar=0x7f0f02d8;
        public static final int xlistview_header_arrow=0x7f0f02de;
        public static final int xlistview_header_content=0x7f0f02da;
        public static final int xlistview_header_hint_textview=0x7f0f02dc;
        public static final int xlistview_header_progressbar=0x7f0f02df;
        public static final int xlistview_header_text=0x7f0f02db;
        public static final int xlistview_header_time=0x7f0f02dd;
    }
    public static final class layout {
        public static final int activity_device=0x7f040024;
        public static final int activity_scan=0x7f04003b;
        public static final int activity_setting=0x7f04003d;
        public static final int listitem_device=0x7f04008a;
        public static final int listitem_receive=0x7f04008f;
        public static final int xlistview_footer=0x7f0400b5;
        public static final int xlistview_header=0x7f0400b6;
    }
}
