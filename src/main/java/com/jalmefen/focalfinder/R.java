package com.jalmefen.focalfinder;

public final class R {
    public static final class array {
        public static final int aspectEntries=0x7f050000;
        public static final int aspectValues=0x7f050003;
        public static final int gridEntries=0x7f050001;
        public static final int gridValues=0x7f050004;
        public static final int rangeEntries=0x7f050002;
        public static final int rangeValues=0x7f050005;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_camera_alt_white_48dp=0x7f020001;
        public static final int ic_grid_on_white_48dp=0x7f020002;
        public static final int ic_menu_frameing=0x7f020003;
        public static final int ic_menu_preferences=0x7f020004;
        public static final int ic_menu_save=0x7f020005;
        public static final int ic_menu_view=0x7f020006;
        public static final int ic_save_white_48dp=0x7f020007;
        public static final int ic_settings_white_48dp=0x7f020008;
        public static final int icon=0x7f020009;
        public static final int landscape_2211587_1920=0x7f02000a;
        public static final int tiles=0x7f02000b;
    }
    public static final class id {
        public static final int capture=0x7f09000b;
        public static final int captured=0x7f090002;
        public static final int distortion=0x7f090003;
        public static final int focalApsc=0x7f090007;
        public static final int focalLength=0x7f090008;
        public static final int focalText=0x7f090006;
        public static final int formatCrop=0x7f090005;
        public static final int grid=0x7f090004;
        public static final int layout=0x7f090000;
        public static final int menu_settings=0x7f09000d;
        public static final int presets=0x7f09000a;
        public static final int settings=0x7f090009;
        public static final int surface=0x7f090001;
        public static final int text=0x7f09000c;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int focal_text=0x7f030001;
        public static final int settings=0x7f030002;
    }
    public static final class menu {
        public static final int activity_main=0x7f080000;
    }
    public static final class string {
        public static final int about3rdParty=0x7f060000;
        public static final int about3rdPartyInfo=0x7f060001;
        public static final int addPreset=0x7f060002;
        public static final int app_name=0x7f060003;
        public static final int apsc=0x7f060004;
        public static final int aspectHint=0x7f060005;
        public static final int cameraError=0x7f060006;
        public static final int captionHint=0x7f060007;
        public static final int close=0x7f060008;
        public static final int deleteSelected=0x7f060009;
        public static final int deviceNotRecognized=0x7f06000a;
        public static final int deviceRecognized=0x7f06000b;
        public static final int errorAspect=0x7f06000c;
        public static final int errorCaption=0x7f06000d;
        public static final int fileSavedTo=0x7f06000e;
        public static final int focalLength=0x7f06000f;
        public static final int focalLengthSet=0x7f060010;
        public static final int focalLengthSettings=0x7f060011;
        public static final int fullFormat=0x7f060012;
        public static final int loading=0x7f060013;
        public static final int menu_settings=0x7f060014;
        public static final int ok=0x7f060015;
        public static final int permissionsRequired=0x7f060016;
        public static final int preparing=0x7f060017;
        public static final int preparingInfo=0x7f060018;
        public static final int presetDialog=0x7f060019;
        public static final int presetSaveInfo=0x7f06001a;
        public static final int settingsAspect=0x7f06001b;
        public static final int settingsAspectInfo=0x7f06001c;
        public static final int settingsCategoryAbout=0x7f06001d;
        public static final int settingsCategoryCamera=0x7f06001e;
        public static final int settingsCategoryValues=0x7f06001f;
        public static final int settingsCropFactor=0x7f060020;
        public static final int settingsCropFactorInfo=0x7f060021;
        public static final int settingsFocalLength=0x7f060022;
        public static final int settingsFocalLengthInfo=0x7f060023;
        public static final int settingsGrid=0x7f060024;
        public static final int settingsGridInfo=0x7f060025;
        public static final int settingsRange=0x7f060026;
        public static final int settingsRangeInfo=0x7f060027;
        public static final int title_activity_main=0x7f060028;
    }
    public static final class style {
        public static final int ImageButton=0x7f070000;
        public static final int theme=0x7f070001;
    }
    public static final class xml {
        public static final int preference=0x7f040000;
        public static final int provider_paths=0x7f040001;
    }
}
