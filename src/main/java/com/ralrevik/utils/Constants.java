/*
 * Holds the server base addresses, request and response names, key strings, the permission list
 * and relative endpoint paths used across the patrol, assistant, dashboard, merchant and
 * construction screens. The three base-URL methods and MQ_HOST read the override stored under
 * TEST_SERVER_KEY on every call, so a changed setting applies on the next call without a restart.
 * Everything else is a fixed string or number. The one dictionary path is built by
 * PATROL_DICTIONARY_DATA from a private prefix and suffix.
 */
package com.ralrevik.utils;

import android.Manifest;
import android.net.Uri;

import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;

public class Constants {

    /**
     * Key in the app database for the server override. serverAddress and MQ_HOST read it with ""
     * as the default, so a missing entry and an empty one are treated the same.
     */
    public static final String TEST_SERVER_KEY = "TestServer";

    /**
     * Plain concatenation with no slash handling, so a stored override ending in "/" produces
     * "//api".
     */
    public static String BASE_URL_PATROL (){
        return serverAddress() + "/api";
    }

    /**
     * Same base as BASE_URL_PATROL with a different suffix, so all three families follow the
     * override together.
     */
    public static String BASE_URL_CONSTRUCTION() {
        return serverAddress() + "/apiapp";
    }

    /**
     * Third suffix on the same base; only the path segment after the host differs between the
     * three methods.
     */
    public static String BASE_URL_MERCHANT() {
        return serverAddress() + "/apimerchant-app";
    }

    // 登录界面菜单中设置的服务器地址，未设置时用内置地址
    private static String serverAddress() {
        // AppBase must already be initialised, because this is read on each call and never cached.
        String server = AppBase.getInstance().getAppDatabase().getString(TEST_SERVER_KEY, "");
        return server.length() > 0 ? server : "https://server.example";
    }

    // 消息服务器：设置了服务器地址时用它的主机，否则用构建配置中的地址
    public static String MQ_HOST() {
        // Reads the same override as serverAddress.
        String server = AppBase.getInstance().getAppDatabase().getString(TEST_SERVER_KEY, "");
        // getHost keeps only the host name and drops the scheme, port and path. A stored value
        // with no scheme has no host part, so getHost returns null.
        return server.length() > 0 ? Uri.parse(server).getHost() : BuildConfig.MQ_HOST;
    }

    /**
     * Media type with an explicit UTF-8 charset, for JSON request bodies.
     */
    public static final String ContentTypeJSON = "application/json;charset=utf-8";

    /**
     * Names grouped together: code, success, data, msg and list.
     */
    public static final String REQ_CODE = "code";
    public static final String REQ_SUCCESS = "success";
    public static final String REQ_DATA = "data";
    public static final String REQ_MSG = "msg";
    public static final String REQ_LIST = "list";
    public static final String GET_USER_SCOPE = "/oauth/CurrentUser";
    /**
     * Status values are strings ("200" for OK, "600" for an expired login), so they must be
     * compared with equals and not as ints.
     */
    public static final String RESPONSE_OK = "200";
    public static final String RESPONSE_LOGIN_EXPIRE = "600";
    /**
     * Login and logout sit under the same /oauth prefix as GET_USER_SCOPE.
     */
    public static final String PATROL_LOGIN = "/oauth/Login";
    public static final String PATROL_LOGOUT = "/oauth/Logout";
    /**
     * Header name carried with requests that need the login token.
     */
    public static final String PARAM_AUTHOR_KEY = "Authorization";
    public static final String PARAM_PAGE = "page";
    public static final String PARAM_PAGE_SIZE = "pageSize";
    /**
     * Page size used when a caller passes none: 20 items per page.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * All key strings in this block are distinct from each other, so several can be stored in one
     * map without collisions.
     */
    public static final String K_PARK_ID = "key_ParkID";
    public static final String K_PLATE_NUMBER = "key_PlateNumber";
    public static final String K_ORDER_ID = "key_OrderID";
    public static final String K_SCORE = "key_Score";
    public static final String K_BT_ADDR = "key_BT_Addr";
    public static final String K_PARK_SPACE_ID = "key_ParkSpaceID";
    public static final String K_PARK_SPACE_NUMBER = "key_ParkSpaceNumber";
    public static final String K_PARK_SPACE_TYPE = "key_ParkSpaceType";
    public static final String K_PHOTO_TYPE = "key_photoType";
    public static final String K_ORDER_PHOTO_LIST = "key_orderPhotoList";
    public static final String K_WARN_OBJ = "key_Warn";
    public static final String K_ORDER_TYPE = "key_orderType";    //跳转页面类型
    /**
     * Holds the combined amount described in the comment, not the current order fee alone.
     */
    public static final String K_TOTAL_FARE = "key_totalFare";    //总费用（当前订单费用+欠费金额）
    public static final String K_IS_ARREARS = "key_isArrears";    //是否有欠费

    public static final String K_IS_COVERED = "key_isCovered";   //是否有包月
    public static final String K_ORDER_ID_LIST = "key_OrderIDList"; //在场车订单uuid list
    public static final String K_PARK_OBJ = "key_Park";
    public static final String K_ORDER_OBJ = "key_Order";
    /**
     * The only key in this group without the "key_" prefix.
     */
    public static final String WORK_MODE_KEY = "work_mode_key";
    public static final String K_ORDER_NUMBER_LIST = "key_orderNumbers"; //停车号集合
    public static final String K_GRID_SPAN_COUNT = "key_gridSpanCount"; //图片列表列数

    public static final String K_PRINTER_CHOOSE = "key_printer_choose"; //选择的打印机
    /**
     * Fallback when nothing has been stored under K_PRINTER_CHOOSE.
     */
    public static final int DEFAULT_PRINTER = 2; //默认打印机

    // 所有权限信息
    public static final String[] ALL_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };

    //==================巡检接口======================================
    public static final String MODIFY_PLATE = "/app/appOperate/updateOrder";
    /**
     * One path both starts and ends an order; which of the two happens is not set by the path.
     */
    public static final String CREATE_OR_END_ORDER = "/app/appOperate/enterOrExit";
    public static final String GET_PARK_LIST = "/app/appParking/getAllParking";
    public static final String GET_PARK_SPACE_LIST = "/app/appParking/getSpacesByParkingId";
    public static final String GET_ONGOING_PAYCODE = "/app/urge/payer/generateRQ";
    public static final String FETCH_QR_PAYMENT = "/app/urge/payer/arrears/qrPayment";
    public static final String GET_ARREARS_RECORD = "/app/urge/payer/arrears";
    public static final String GET_ARREARS_FARE = "/app/urge/payer/arrears/sum";
    public static final String GET_ORDER_BY_SPACE_ID = "/app/appParking/getParkingOrderBySpaceId";
    public static final String MANUAL_FORENSICS = "/app/appOperate/photoForensics";
    /**
     * Same path as MODIFY_PLATE and MODIFY_SCORE, so these three names all reach one endpoint.
     */
    public static final String SET_DOUBLE_FARE = "/app/appOperate/updateOrder";
    public static final String GET_ENTER_ENVIDENCE_IMAGES = "/app/appParking/getImagesByPid";
    public static final String MODIFY_SCORE = "/app/appOperate/updateOrder";
    /**
     * These two paths have no "/app" prefix, unlike their neighbours.
     */
    public static final String GET_ALL_CAR_TYPE = "/report/getAllCarType";
    public static final String GET_ALL_CAR_COLOR = "/report/getAllCarColor";
    public static final String SUBMIT_REPORT = "/app/appOperate/orderAppeal";
    /**
     * Also lacks the "/app" prefix; it sits under "/parking".
     */
    public static final String GET_REPORT_HISTORY = "/parking/CustomerComplain";
    public static final String GET_ORDER_BY_STATUS = "/app/appParking/getParkingOrderByStatus";

    /**
     * Payment by generated QR code; SCAN_PAYCODE covers the scan direction.
     */
    public static final String GET_PAYCODE = "/app/appPay/QRCodePayment";
    public static final String SCAN_PAYCODE = "/app/appPay/scanCodeToPay";
    public static final String GET_DEVICE_DETAIL = "/app/appOperate/getDeviceMessage";

    /**
     * Lists the order dispatch messages.
     */
    public static final String GET_ALL_MESSAGE_LIST = "/app/appMsg/getOrderDispatchMsg";


    //==================助手接口======================================
    public static final String CLOCK_IN_OUT = "/app/appOperate/signIn";
    /**
     * Clock-in and clock-out share one path; CLOCK_STATUS reads the current state.
     */
    public static final String CLOCK_STATUS = "/app/appOperate/getCheckInStatus";
    public static final String GET_DISPATCH_RECORD = "/app/appOperate/listOrderDispatch";
    /**
     * Returns how often the device should report its GPS position.
     */
    public static final String GET_CLOCK_IN_INTERVAL = "/app/appOperate/appUserGPSReportFrequency";

    /**
     * Location upload and trail query form a pair under /app/appOperate.
     */
    public static final String UPDATE_LOCATION = "/app/appOperate/reportTrack";
    public static final String GET_TRAIL_BY_USER = "/app/appOperate/getTrack";

    /**
     * Private: callers reach it only through PATROL_DICTIONARY_DATA.
     */
    private static final String DICTIONARY_PREFIX = "/system/Base/DictionaryData/";
    private static final String DICTIONARY_SUFFIX = "/Data/Selector";


    /**
     * Invoice printing sits with the other "/app/urge/payer" paths.
     */
    public static final String PRINTOUT_THE_INVOICE = "/app/urge/payer/PrintOutTheInvoice";
    public static final String URGE_TO_PAY = "/urgeToPay/urgeToPDAPay";

    /**
     * Polled to learn the outcome of a payment.
     */
    public static final String PAY_POLLING = "/appPay/payPoll";

    //==================看板接口======================================
    public static final String INCOME_CURRENT = "/merchantApp/moneyOrder";
    /**
     * Dashboard paths mostly begin with "/merchantApp"; GET_STATISTICS and GET_TEAM_MEMBERS do
     * not.
     */
    public static final String PARKING_POSITION = "/merchantApp/daysStatements";
    public static final String GET_STATISTICS = "/charge/statistics";
    public static final String EMPLOYEE_ONDUTY = "/merchantApp/staffOnDutySituation";
    public static final String INCOME_WEEK = "/merchantApp/weekOrderNum";
    public static final String PARKING_SURVEY = "/merchantApp/getTruckSpaceSurvey";
    public static final String PARKING_TIME = "/merchantApp/parkingTimeStatistics";
    public static final String PARKING_AREA = "/merchantApp/parkingAreaDataStatistics";
    public static final String PARKING_DYNAMIC = "/merchantApp/getParkingTrends";
    public static final String COMPLAIN_STATISTICS = "/merchantApp/complainStatistics";
    public static final String EQUIPMENT_STATISTICS = "/merchantApp/online";
    public static final String USER_STATISTICS = "/merchantApp/user";
    public static final String GET_TEAM_MEMBERS = "/park/getUsersByPID";
    public static final String RESOURCE_STATISTICS = "/merchantApp/truckStatistics";

    /**
     * Spaces and revenue for the dashboard, also under "/merchantApp".
     */
    public static final String GET_PARKING_SPACE = "/merchantApp/getAPPPark";
    public static final String REVENUE_STATISTICS = "/merchantApp/chargeStatistics";


    /**
     * Paths outside the "/merchantApp" prefix, for dispatch and membership actions.
     */
    public static final String END_DISPATCH_ORDER = "/DispatchOrder/endDispatchOrder";
    public static final String CHECK_VIP_BY_PLATE = "/user/checkPlate";
    public static final String MEMBER_CONFIRM = "/user/confirmMember";
    public static final String PAY_CONFIRM = "/user/confirmPay";

    //商家
    public static final String MERCHANT_LOGIN = "/merchantApp/login";
    /**
     * Logout path is "loginOut", not "logout".
     */
    public static final String MERCHANT_LOGOUT = "/merchantApp/loginOut";
    public static final String MERCHANT_GET_PROFILE = "/merchantApp/getUser";
    public static final String MERCHANT_GET_PARK_LIST = "/merchantApp/getTruckSpace";
    public static final String MERCHANT_GET_SPACES_LIST = "/merchantApp/truckSpaceStatistics";
    /**
     * The order-data paths below share the "/system/OrderDataController" prefix; the equipment
     * paths share "/system/EquipmentDataController".
     */
    public static final String MERCHANT_GET_ORDER_DETAILS = "/system/OrderDataController/getParkingOrderDetails";
    public static final String MERCHANT_GET_ORDER_STATSTICS = "/system/OrderDataController/getParkingOrderStatistics";
    public static final String MERCHANT_GET_PARK_INFO = "/system/EquipmentDataController/getParkingDeviceSituation";
    public static final String MERCHANT_GET_CHANGES_FEE_INFO = "/system/EquipmentDataController/getParkingChangesFeesInfo";

    /**
     * Lot, space, turnover-rate and use-rate queries all share the equipment prefix.
     */
    public static final String MERCHANT_GET_PARK_LOT_SITUATION = "/system/EquipmentDataController/getParkingLotSituation";
    public static final String MERCHANT_GET_SPACE_SITUATION = "/system/EquipmentDataController/getParkingSpaceSituation";
    public static final String MERCHANT_MOTH_TURNOVER_RATE = "/system/EquipmentDataController/getParkingSpaceMonthTurnoverRate";
    public static final String MERCHANT_SPACE_MONTH_USE_RATE = "/system/EquipmentDataController/getParkingSpaceMonthUseRate";

    /**
     * Today's orders and parking time, plus payment and parking-time counts.
     */
    public static final String MERCHANT_TODAY_PARK_ORDER = "/system/OrderDataController/getTodayParkingOrder";
    public static final String MERCHANT_TODAY_PARK_TIME = "/system/OrderDataController/getTodayParkingTime";
    public static final String MERCHANT_PAYMENT_COUNT = "/system/OrderDataController/paymentCount";
    public static final String MERCHANT_PARK_TIME_COUNT = "/system/OrderDataController/parkingTimeCount";

    /**
     * These two use their own prefixes rather than either controller prefix.
     */
    public static final String MERCHANT_PARK_RECORD_ORDER = "/parking/ParkingRecordOrder";
    public static final String MERCHANT_ORDER_ANALYSE = "/system/OrderAnalyseParking/orderAnalyseSum";

    /**
     * enCode is inserted unescaped. For example "X" yields
     * "/system/Base/DictionaryData/X/Data/Selector", and null yields ".../null/Data/Selector"
     * through string concatenation.
     */
    public static final String PATROL_DICTIONARY_DATA(String enCode) {
        return DICTIONARY_PREFIX + enCode + DICTIONARY_SUFFIX;
    }


    //施工接口
    public static final String INSTALL_LOGIN = "/constructApp/login";
    /**
     * Logout uses the "/berth" prefix while login and profile use "/constructApp".
     */
    public static final String INSTALL_LOGOUT = "/berth/loginOut";
    public static final String INSTALL_GET_PROFILE = "/constructApp/getUser";
    public static final String INSTALL_GET_PARK_LIST = "/constructApp/getParkListBy";
    public static final String INSTALL_GET_TRUCK_SPACE_LIST = "/berth/listTruckSpace";//车位号列表
    public static final String INSTALL_GET_TRUCK_SPACE_DETAIL = "/berth/berthDetails";//车位详情
    public static final String INSTALL_UPDATE_TRUCK_SPACE_NAME = "/berth/updateBerthName";//修改车位名

    /**
     * Add and delete both act on space numbers under "/berth".
     */
    public static final String INSTALL_ADD_TRUCK_SPACE = "/berth/addTruckSpace";//车位号新增
    public static final String INSTALL_DELETE_TRUCK_SPACE = "/berth/deleteBerths";//车位号删除

    /**
     * Single unbind and batch unbind are separate paths.
     */
    public static final String INSTALL_UNBIND_DEVICE = "/berth/unbindBerthAndDevice";
    public static final String INSTALL_UNBIND_MULTI_DEVICE = "/berth/batchUnbindBerthAndDevice";

    /**
     * Counterpart of INSTALL_UNBIND_DEVICE.
     */
    public static final String INSTALL_BIND_DEVICE = "/berth/bindBerthAndDevice";

}
