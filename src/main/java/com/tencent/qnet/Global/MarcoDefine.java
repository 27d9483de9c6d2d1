/*
 * Holds only public static final constants, with no methods or instance state, grouped by use:
 * build types, hosts, worker thread names, save paths, intent and argument keys, protocol flags,
 * status and login codes, activity request codes, SharedPreferences keys, script bridge keys and
 * API names, server URL paths, and language and profile type values. Every field is a primitive or
 * String set from a literal, so each is a compile-time constant that javac copies into the classes
 * that read it. After changing a value, every class that uses it must be recompiled, or that class
 * keeps the old value. Some string values are held by more than one constant, so a lookup keyed by
 * one of them also matches the other.
 */
package com.tencent.qnet.Global;

/**
 * All members are static and read as MarcoDefine.NAME; the implicit public constructor would only
 * create an object with no state.
 */
public class MarcoDefine {
    public static final String QNET_START_TYPE = "qnet_start_type";
    /**
     * The three build types are the consecutive codes 0, 1 and 2, so a new build type needs a
     * value outside that range to stay distinct.
     */
    public static final int BUILD_TYPE_RELEASE = 0;
    public static final int BUILD_TYPE_PREBUILD = 1;
    public static final int BUILD_TYPE_DEBUG = 2;

    public static final String tencentID = "YOUR_QQ_APP_ID";
    /**
     * These host constants hold a bare host name or address with no scheme, port or path. The URL
     * paths further down each begin with '/', so host + path joins with no extra separator.
     */
    public static final String NORMAL_SERVER_HOST = "report.example";
    public static final String PRE_SERVER_HOST = "report-pre.example";
    public static final String USER_ICON_HOST = "thirdqq.qlogo.cn";
    public static final String TEST_SHANGHAI_SERVER = "203.0.113.10";
    public static final String TEST_CHENGDU_SERVER = "203.0.113.20";
    public static final String SERVICE_CHANNEL_ID = "00101";
    public static final String SERVER_CHANNEL_NAME = "QNET_CHANNEL";
    /**
     * The thread names all differ from one another, so threads can be told apart by name in thread
     * dumps and logs. Reusing one of these strings for a new thread would make the two look alike.
     */
    public static final String VPN_SERVICE_THREAD_NAME = "QNetWorkVPNServiceThread";
    public static final String DOWNWARD_THREAD_NAME = "QNetWorkDownwardThread";
    public static final String UPWARD_THREAD_NAME = "QNetWorkUpwardThread";
    public static final String TCP_PROXY_SERVER_THREAD_NAME = "QNetWorkTcpProxyServerThread";
    public static final String UDP_PROXY_SERVER_THREAD_NAME = "QNetWorkUdpProxyServerThread";
    public static final String ICMP_PROXY_SERVER_THREAD_NAME = "QNetWorkIcmpProxyServerThread";
    public static final String DNS_PROXY_THREAD_NAME = "QNetWorkDnsProxyThread";
    public static final String QNETPROFILE_SERVICE_THREAD_NAME = "QNetWorkQNetProfileServiceThread";
    public static final String INFO_SERVICE_THREAD_NAME = "QNetWorkInfoFWServiceThread";

    /**
     * Both save paths start and end with '/', so they fit between a base directory without a
     * trailing slash and a file name: base + QNET_SAVE_PCAP_PATH + name gives
     * base/qnet_save/pcap/name. A base that already ends in '/' gives a doubled slash.
     */
    public static final String QNET_SAVE_PCAP_PATH = "/qnet_save/pcap/";
    public static final String QNET_SAVE_REPORT_PATH = "/qnet_save/report/";

    public static final String QNET_GET_WEBURL="WEBURL";

    public static final String QQ_API_KEY_OPENID = "openid";
    public static final String QQ_API_KEY_USERNAME = "nickname";
    public static final String QQ_API_KEY_USERICON = "figureurl_qq_2";
    public static final String QNET_LOGIN_CHANNEL_QQ = "QQ";

    public static final String QNET_COMMAND = "command";
    /**
     * Values that may be stored under the QNET_COMMAND key; the two strings differ, so a test with
     * equals picks exactly one of them.
     */
    public static final String QNET_COMMAND_STOP_SERVICE = "stop_service";
    public static final String QNET_COMMAND_UPDATE = "update";

    public static final String SERVER_APP_KEY_OPERATE_TYPE = "operate_type";
    public static final String SERVER_APP_KEY_TASK_ID = "task_id";
    public static final String SERVER_APP_KEY_START_APP_PKG = "start_app_package";
    public static final String SERVER_APP_KEY_START_APP_NAME = "start_app_name";
    /**
     * "dump_pcap" and "dump_report" here are the same strings as QNET_ARG_DUMP_PCAP and
     * QNET_ARG_DUMP_REPORT below. In one Bundle or map, a key from either group reads and writes
     * the same entry.
     */
    public static final String SERVER_APP_KEY_DUMP_PCAP = "dump_pcap";
    public static final String SERVER_APP_KEY_DUMP_REPORT = "dump_report";
    public static final String SERVER_APP_KEY_CONTROL_FW_OPEN = "control_fw_open";
    public static final String SERVER_APP_KEY_INFO_FW_OPEN = "info_fw_open";

    public static final String QNET_KEY_IS_AUTO_LOGIN = "is_auto_login";
    /**
     * "package_name" is also the value of JS_NATIVE_KEY_PACKAGE_NAME, so the two constants name
     * the same entry in any shared map.
     */
    public static final String QNET_ARG_PACKAGE_NAME = "package_name";
    public static final String QNET_ARG_PROTOCOL = "protocol";
    public static final String QNET_ARG_DURATION = "duration";
    public static final String QNET_ARG_IN_BANDWIDTH = "in_bandwidth";
    public static final String QNET_ARG_OUT_BANDWIDTH = "out_bandwidth";
    /**
     * The traffic argument keys come in pairs with in_ and out_ prefixes and the same suffix, such
     * as in_delay and out_delay. A new setting should add both keys to keep the pairs matched.
     */
    public static final String QNET_ARG_IN_DELAY = "in_delay";
    public static final String QNET_ARG_OUT_DELAY = "out_delay";
    public static final String QNET_ARG_IN_DELAYBIAS = "in_delaybias";
    public static final String QNET_ARG_OUT_DELAYBIAS = "out_delaybias";
    public static final String QNET_ARG_IN_DELAYBIASPERCENT = "in_delaybiaspercent";
    public static final String QNET_ARG_OUT_DELAYBIASPERCENT = "out_delaybiaspercent";
    public static final String QNET_ARG_IN_DELAYBIASARRAY = "in_delaybiasarray";
    public static final String QNET_ARG_OUT_DELAYBIASARRAY = "out_delaybiasarray";
    public static final String QNET_ARG_IN_RATE = "in_rate";
    public static final String QNET_ARG_OUT_RATE = "out_rate";
    public static final String QNET_ARG_IN_LOSS = "in_loss";
    public static final String QNET_ARG_OUT_LOSS = "out_loss";
    public static final String QNET_ARG_IP_LIST = "ip_list";
    public static final String QNET_ARG_IN_PASS = "in_pass";
    public static final String QNET_ARG_OUT_PASS = "out_pass";
    public static final String QNET_ARG_IN_BURST = "in_burst";
    public static final String QNET_ARG_OUT_BURST = "out_burst";
    public static final String QNET_ARG_CONTROL_FW = "control_float_window";
    public static final String QNET_ARG_INFO_FW = "info_float_window";
    public static final String QNET_ARG_DUMP_PCAP = "dump_pcap";
    public static final String QNET_ARG_DUMP_REPORT = "dump_report";

    /**
     * The defaults keep min ≤ max (0 ≤ 1000) and the percent within 0 to 100 (25). A changed
     * default that breaks either ordering is not caught anywhere in this class.
     */
    public static final int QNET_DELAYBIAS_MIN_DEFAULT = 0;
    public static final int QNET_DELAYBIAS_MAX_DEFAULT = 1000;
    public static final int QNET_DELAYBIAS_PERCENT_DEFAULT = 25;
    public static final int QNET_DELAY_QUEUE_MAX  = 1500;
    /***
     * 网络协议
     */
    public static final int QNET_ARG_PROTOCOL_TCP = 0x01;
    /**
     * TCP, UDP, DNS and ICMP each use a distinct single bit (0x01, 0x02, 0x04, 0x08), so any set
     * of them fits in one int without collision. For example, TCP | DNS is 0x05, and (mask &
     * QNET_ARG_PROTOCOL_DNS) != 0 tests for DNS.
     */
    public static final int QNET_ARG_PROTOCOL_UDP = 0x02;
    public static final int QNET_ARG_PROTOCOL_DNS = 0x04;
    public static final int QNET_ARG_PROTOCOL_ICMP = 0x08;

    /**
     * The task status codes run from 1 to 3, and 0 is not one of them.
     */
    public static final int QNET_TASK_STATUS_START = 0x01;
    public static final int QNET_TASK_STATUS_UPDATE = 0x02;
    public static final int QNET_TASK_STATUS_STOP = 0x03;

    /**
     * The login type codes run from 0 to 4. Each one has a matching QNET_LOG_* string further
     * down, but no table links them, so a new login type needs both added.
     */
    public static final int QNET_LOGIN_TYPE_USERLOGIN = 0x00;
    public static final int QNET_LOGIN_TYPE_USERLOGOUT = 0x01;
    public static final int QNET_LOGIN_TYPE_USERCANCELLOGIN = 0x02;
    public static final int QNET_LOGIN_TYPE_USERAUTOLOGIN = 0x03;
    public static final int QNET_LOGIN_TYPE_DELETEACCOUNT = 0x04;

    public static final int QNET_DELAYBIAS_ARRAY_MAX  = 10;

    /**
     * In the exec status set, START is 0 and STOP is 1, while in the task status set 0x01 means
     * START. A field must hold codes from one set only, because the same number means different
     * states in each.
     */
    public static final int QNET_EXEC_STATUS_START = 0x00;
    public static final int QNET_EXEC_STATUS_STOP = 0x01;
    public static final int QNET_EXEC_STATUS_PRESTART = 0x02 ;
    public static final int QNET_EXEC_STATUS_PRESTOP = 0x03 ;
    public static final int QNET_EXEC_STATUS_PAUSE = 0x04 ;

    /**
     * At -1, NOT_SET lies below every int code in this class, since all of them are zero or
     * positive. It therefore cannot be mistaken for any of those codes.
     */
    public static final int NOT_SET = -1;

    /**
     * Success is 1 and error is 0. A result that was never assigned an int default of 0 therefore
     * reads as QNET_HTTP_ERROR.
     */
    public static final int QNET_HTTP_SUCCESS = 0x01;
    public static final int QNET_HTTP_ERROR = 0x00;
    /**
     * 10000000000 ns is 10 s (10^10 / 10^9). The L suffix is required because the value exceeds
     * Integer.MAX_VALUE (2147483647), so as an int literal it would not compile.
     */
    public static final long QUERY_TIMEOUT_NS = 10000000000L;

    /**
     * The request codes are consecutive from 0x201701 to 0x201706 and all distinct, which lets a
     * result handler tell which request returned. The next free value is 0x201707.
     */
    public static final int ACTIVITY_RESULT_START_VPN_SERVICE = 0x201701;
    public static final int ACTIVITY_RESULT_START_VPN_SERVICE_MOVEBACK = 0x201702;
    public static final int ACTIVITY_RESULT_GET_FLOAT_WINDOW = 0x201703;
    public static final int ACTIVITY_RESULT_CHOOSE_PACKAGE = 0x201704;
    public static final int ACTIVITY_RESULT_VERIFY_WRITESDCARD = 0x201705;
    public static final int ACTIVITY_RESULT_GET_PCAP_FILE = 0x201706;

    /**
     * SharedPreferences store each value under the literal key string. Renaming any of these
     * strings leaves values saved under the old string unread through the new key, so settings on
     * existing installs appear unset.
     */
    public static final String SHARED_PREFERENCES_OBJECT_NAME = "qnet_sp";
    public static final String SHARED_PREFERENCES_KEY_PKG_NAME = "qnet_sp_setpkgname";
    public static final String SHARED_PREFERENCES_KEY_APP_NAME = "qnet_sp_setappname";
    public static final String SHARED_PREFERENCES_KEY_APP_ICON = "qnet_sp_setappicon";
    public static final String SHARED_PREFERENCES_KEY_USER_ID = "qnet_sp_userid";
    public static final String SHARED_PREFERENCES_KEY_USER_NAME = "qnet_sp_username";
    public static final String SHARED_PREFERENCES_KEY_USER_ICON = "qnet_sp_user_icon";
    public static final String SHARED_PREFERENCES_KEY_LOGIN_CHANNEL = "qnet_sp_loginchannel";
    public static final String SHARED_PREFERENCES_KEY_LAST_LOGIN_TIME = "qnet_sp_login_time";
    public static final String SHARED_PREFERENCES_KEY_DUMP_PCAP = "qnet_sp_dump_pcap";
    public static final String SHARED_PREFERENCES_KEY_DUMP_REPORT = "qnet_sp_dump_report";
    public static final String SHARED_PREFERENCES_KEY_CONTROL_FW = "qnet_sp_control_fw";
    public static final String SHARED_PREFERENCES_KEY_INFO_FW = "qnet_sp_info_fw";
    public static final String SHARED_PREFERENCES_KEY_CHECK_USER_PROTOCOL = "qnet_sp_check_user_protocol";
    public static final String SHARED_PREFERENCES_KEY_PROFILE_ID = "qnet_sp_profile_id";

    /**
     * The three keys carry the package name, app name and icon of a chosen app. They use strings
     * different from the SharedPreferences keys above, so a value must be copied explicitly to
     * move between the two.
     */
    public static final String ACTIVITY_KEY_CHOOSE_APP_PACKAGE = "choose_app_package";
    public static final String ACTIVITY_KEY_CHOOSE_APP_NAME = "choose_app_name";
    public static final String ACTIVITY_KEY_CHOOSE_APP_ICON = "choose_app_icon";

    public static final String ACTIVITY_KEY_NOT_CHOOSE_PKG = "";
    public static final String ACTIVITY_KEY_NOT_CHOOSE_APP = "";

    /**
     * The log tag strings are all distinct, one for each task event and login type listed above.
     */
    public static final String QNET_LOG_TASKSTART = "TASKSTART";
    public static final String QNET_LOG_TASKUPDATE = "TASKUPDATE";
    public static final String QNET_LOG_TASKSTOP = "TASKSTOP";
    public static final String QNET_LOG_USERLOGININ = "USERLOGININ";
    public static final String QNET_LOG_USERLOGINOUT = "USERLOGINOUT";
    public static final String QNET_LOG_USERLOGINCANCEL = "USERLOGINCANCEL";
    public static final String QNET_LOG_USERAUTOLOGININ = "USERAUTOLOGININ";
    public static final String QNET_LOG_DELETEACCOUNT = "USERDELETEACCOUNT";

    /**
     * Codes 0 to 6 are plain enumerated values, not bit flags. WEB (2) | VPN (4) gives 6, which is
     * LOCALSERVER_VPN rather than WEB_VPN (5), so a combined type must be chosen by its own
     * constant, not built with |.
     */
    public static final int START_SERVICE_TYPE_UNKNOWN = 0x00;
    public static final int START_SERVICE_TYPE_NONE = 0x01;
    public static final int START_SERVICE_TYPE_WEB = 0x02;
    public static final int START_SERVICE_TYPE_LOCALSERVER = 0x03;
    public static final int START_SERVICE_TYPE_VPN = 0x04;
    public static final int START_SERVICE_TYPE_WEB_VPN = 0x05;
    public static final int START_SERVICE_TYPE_LOCALSERVER_VPN = 0x06;

    //js 利用接口以及参数
    public static final String JS_CALL_NATIVE_API = "qnetAndroidObj";
    /**
     * These two names and the JS_NATIVE_* strings below are compared by their string values, not
     * their Java names. Changing a value changes what matches, even when the constant name stays
     * the same.
     */
    public static final String NATIVE_CALL_JS_API = "qnetAndroidCallApi";
    public static final String JS_NATIVE_KEY_APP_NAME = "app_name";
    public static final String JS_NATIVE_KEY_APP_ICON = "app_icon";
    public static final String JS_NATIVE_KEY_APP_VERSION = "app_version";
    public static final String JS_NATIVE_KEY_PACKAGE_NAME = "package_name";
    public static final String JS_NATIVE_KEY_UPDATE_URL = "update_url";
    public static final String JS_NATIVE_KEY_PLATFORM = "platform";
    public static final String JS_NATIVE_KEY_MOBILE_PLATFORM = "mobile_platform";
    public static final String JS_NATIVE_KEY_MOBILE_MODEL = "mobile_model";
    public static final String JS_NATIVE_KEY_OS_VERSION = "os_version";
    public static final String JS_NATIVE_KEY_PROFILE = "profile";
    public static final String JS_NATIVE_KEY_PROFILES = "params";
    public static final String JS_NATIVE_KEY_USER_NAME = "user_name";
    public static final String JS_NATIVE_KEY_USER_ICON = "user_icon_url";
    public static final String JS_NATIVE_KEY_USER_ID = "user_id";
    public static final String JS_NATIVE_KEY_LOGIN_CHANNEL = "login_channel";
    public static final String JS_NATIVE_KEY_PROFILE_ID = "profile_id";
    public static final String JS_NATIVE_KEY_NETWORK_TYPE = "network";
    public static final String JS_NATIVE_KEY_NETWORK_OPERATOR = "operator";
    public static final String JS_NATIVE_KEY_START_TIME = "start_time";
    public static final String JS_NATIVE_KEY_SERVER_LOCATION = "server";
    public static final String JS_NATIVE_KEY_CLIENT_LOCATION = "client";
    public static final String JS_NATIVE_KEY_API = "api";
    public static final String JS_NATIVE_KEY_MESSAGE = "message";
    public static final String JS_NATIVE_KEY_RESULT = "result";
    public static final String JS_NATIVE_KEY_IS_EXIT = "is_exit";
    public static final String JS_NATIVE_KEY_SCENE_INFO = "scene_info";
    public static final String JS_NATIVE_KEY_NAME    = "name";
    public static final String JS_NATIVE_KEY_DESC    = "desc";
    public static final String JS_NATIVE_KEY_STATUS  = "status";
    public static final String JS_NATIVE_KEY_PATH    = "path";
    public static final String JS_NATIVE_KEY_CONTROL_FW = "control_fw";
    public static final String JS_NATIVE_KEY_INFO_FW = "info_fw";
    /**
     * "report_path" is also the value of JS_NATIVE_API_REPORT_PATH, so one string serves as both a
     * key and an API name.
     */
    public static final String JS_NATIVE_KEY_REPORT_PATH = "report_path";
    public static final String JS_NATIVE_KEY_WEB_URL = "web_url";
    public static final String JS_NATIVE_KEY_PROFILE_TYPE = "type";
    public static final String JS_NATIVE_KEY_NETWORK_SCENE = "scene";
    public static final String JS_NATIVE_KEY_LOGIN_TYPE = "login_type";
    public static final String JS_NATIVE_KEY_USER_PROFILES = "user_profiles";
    public static final String JS_NATIVE_KEY_LOOP = "loop";
    public static final String JS_NATIVE_KEY_LANGUAGE = "language";

    /**
     * Every API name here is a distinct string, so dispatching on string equality selects at most
     * one constant.
     */
    public static final String JS_NATIVE_API_SET_QNET_OPTION = "set_qnet_option";
    public static final String JS_NATIVE_API_UPDATE_QNET_BY_NATIVE = "update_qnet_by_qnet";
    public static final String JS_NATIVE_API_UPDATE_QNET = "update_qnet";
    public static final String JS_NATIVE_API_STOP_QNET = "stop_qnet";
    public static final String JS_NATIVE_API_START_QNET = "start_qnet";
    public static final String JS_NATIVE_API_GET_ENVIRONMENT = "get_environment";
    public static final String JS_NATIVE_API_GET_APP_INFO = "get_app_info";
    public static final String JS_NATIVE_API_GET_USER_INFO = "get_user_info";
    public static final String JS_NATIVE_API_LOGIN_OUT = "login_out";
    public static final String JS_NATIVE_API_DELETE_ACCOUNT = "delete_account";
    public static final String JS_NATIVE_API_INIT_WEB_FINISH = "init_web_finish";
    public static final String JS_NATIVE_API_QNET_STATUS = "qnet_status";
    public static final String JS_NATIVE_API_OPEN_PCAP = "open_pcap";
    public static final String JS_NATIVE_API_PCAP_PATH = "pcap_path";
    public static final String JS_NATIVE_API_SET_PKGNAME = "set_package_name";
    public static final String JS_NATIVE_API_CLICK_BACK_BUTTON = "click_back_button";
    public static final String JS_NATIVE_API_SHOW_TOAST = "show_toast";
    public static final String JS_NATIVE_API_GET_USER_PROFILES = "get_user_profiles";
    public static final String JS_NATIVE_API_REPORT_PATH = "report_path";
    public static final String JS_NATIVE_API_VERIFY_APP_VERSION = "verify_app_version";

    //服务器地址和接口
    public static final String QNET_URL_PATH_APP_INFO  = "/qnet/getappinfo";
    /**
     * Each path begins with '/' and has no trailing slash, so it follows a bare host directly and
     * takes no further path segment without a separator.
     */
    public static final String QNET_URL_PATH_USER_LOGIN = "/qnet/postuserlogin";
    public static final String QNET_URL_PATH_USER_OPERATOR = "/qnet/useroperatetask";

    //接口返回值
    public static final int JS_NATIVE_API_EXEC_RESULT_0 = 0;
    /**
     * The result codes are just 0 and 1.
     */
    public static final int JS_NATIVE_API_EXEC_RESULT_1 = 1;

    //JS与NATIVE参数
    public static final String JS_NATIVE_LANGUAGE_CHINESE = "zh_CN";
    /**
     * An exact String.equals test matches only these spellings. "zh-CN" or "en_US" would equal
     * neither value.
     */
    public static final String JS_NATIVE_LANGUAGE_ENGLISH = "en";
    /**
     * The profile type codes run from 1 to 3 and do not include 0, so an int left at its default
     * of 0 matches none of them.
     */
    public static final int JS_NATIVE_PROFILE_TYPE_MUL_NETWORK_SCENE = 0x01;
    public static final int JS_NATIVE_PROFILE_TYPE_USER_CREATE = 0x02;
    public static final int JS_NATIVE_PROFILE_TYPE_MUL_NETWORK_SCENE_EN = 0x03;

}
