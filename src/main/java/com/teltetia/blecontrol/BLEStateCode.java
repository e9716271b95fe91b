package com.teltetia.blecontrol;

/**
 * BLE 扫描与连接状态码
 */

public class BLEStateCode {
    /** scan 扫描 */
    /** scan 未开始 */
    public static final int SS_SCAN_UN = 0;
    /** scan 扫描中 */
    public static final int SS_SCAN_ING = 1;
    /** scan 扫描结束 */
    public static final int SS_SCAN_ED = 2;



    /** connect 连接 */
    /** connect 正在连接 */
    public static final int CS_CONNECT_ING = 10101;
    /** connect 连接成功 */
    public static final int CS_CONNECT_ED = 10102;
    /** connect 连接超时 */
    public static final int CS_CONNECT_TIMEOUT = 10103;
    /** connect 连接失败 */
    public static final int CS_CONNECT_FAIL = 10104;
    /** connect 连接断开 */
    public static final int CS_CONNECTION_CLOSE = 10197;
    /** connect 连接异常 */
    public static final int CS_CONNECTION_ERROR = 10198;
    /** connect 正在重连 */
    public static final int CS_RECONNECTING = 1102;
    /** connect 重连失败 */
    public static final int CS_RECONNECTION_FAILED = 1101;
    /** connect 连接中断 */
    public static final int CS_CONNECT_OUTAGES = 10199;

    /** discoverservice 发现Gatt服务 */
    /** discoverservice 正在执行服务 */
    public static final int CS_DISCOVERSERVICE_ING = 10201;
    /** discoverservice 执行结束 */
    public static final int CS_DISCOVERSERVICE_ED = 10202;
    /** discoverservice 执行超时 */
    public static final int CS_DISCOVERSERVICE_TIMEOUT = 10203;
    /** discoverservice 执行失败 */
    public static final int CS_DISCOVERSERVICE_FAIL = 10204;


    /** get data 获取 ble发回的数据 */
    /** get data 正在获取 */
    public static final int CS_GET_DATA_ING = 10301;
    /** get data 获取成功 */
    public static final int CS_GET_DATA_ED = 10302;
    /** get data 获取超时 */
    public static final int CS_GET_DATA_TIMEOUT = 10303;
    /** get data 获取失败 */
    public static final int CS_GET_DATA_FAIL = 10304;

}
