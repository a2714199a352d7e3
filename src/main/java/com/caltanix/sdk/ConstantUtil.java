package com.caltanix.sdk;

/**
 * 常量
 */
public class ConstantUtil {
    //RUM需要检查的字段
    public static final String[] RUM_CHECK_KEY = {"rum_app_key", "rum_app_tag", "rum_payment_app_key", "rum_payment_app_tag"};
    //Helpshift需要检查的字段
    public static final String[] HELPSHIFT_CHECK_KEY = {"helpshift_app_id", "helpshift_app_key", "helpshift_domain"};
    //Adjust需要检查的字段
    public static final String[] ADJUST_CHECK_KEY = {"app_token", "first_launch_event_token"};
    //TGA需要检查的字段
    public static final String[] TGA_CHECK_KEY = {"is_roleId_cover_accountId", "mobile_enable_chinese_time_zone", "ta_app_id", "ta_server_url"};
}
