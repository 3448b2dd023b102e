/*
 * Reads SIM, subscriber, device and network-operator identifiers through the activity's
 * TelephonyManager, plus the build serial number. Each accessor looks up the service afresh,
 * copies what it reads into its own private field and returns that field. When a read throws, such
 * as a SecurityException without phone-state permission, the stack trace is printed and the
 * field's earlier value, or null, is returned. The fields are shared only by repeated calls to the
 * same accessor.
 */
package com.dc.angry.utils.common

import android.app.Activity
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

class TelephonyHelper(var activity: Activity) {
    /**
     * Each field starts null and keeps its last successful value when a later read fails or is
     * skipped.
     */
    private var sim_serial_number: String? = null
    private var serial_number: String? = null
    private var meid: String? = null
    private var network_operator_name: String? = null
    private var subscribe_id: String? = null
    private var tm_device_id: String? = null
    private var network_operator_code: String? = null
    // SIM 卡序列号（部分设备可能为空）
    val simSerialNumber: String?
        get() {
            try {
                // Looked up on every call rather than held, so a missing service only skips this
                // one read.
                val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                if (null != telephonyManager) {
                    sim_serial_number = telephonyManager.simSerialNumber
                }
            } catch (exception: Exception) {
                // Errors are swallowed, so a caller cannot tell a failed read from a genuinely
                // null value.
                exception.printStackTrace()
            }
            return sim_serial_number
        }

    //MEID (android8.0 以上才行获取，否则不支持)
    fun getMeid(): String? {
        try {
            val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            if (null != telephonyManager && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only reached on Android O (API 26) and later; on older devices meid stays null.
                meid = telephonyManager.meid
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return meid
    }

    // 运营商名
    val operatorName: String?
        get() {
            try {
                val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                if (null != telephonyManager) {
                    network_operator_name = telephonyManager.networkOperatorName
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return network_operator_name
        }

    val serialNumber: String?
        get() {
            try {
                // 获取设备序列号(有些设备获取不到值 不一定能准确获取到)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Same version gate as getMeid: below API 26 this is never assigned and null
                    // is returned.
                    serial_number = Build.getSerial()
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return serial_number
        }

    // 用户ID（IMSI）
    val subscribeId: String?
        get() {
            try {
                val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                if (null != telephonyManager) {
                    subscribe_id = telephonyManager.subscriberId
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return subscribe_id
        }

    // 设备ID（IMEI/MEID）
    val tmDeviceId: String?
        get() {
            try {
                val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                if (null != telephonyManager) {
                    // deviceId may be null on devices without telephony, in which case null is
                    // stored over any earlier value.
                    tm_device_id = telephonyManager.deviceId
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return tm_device_id
        }

    // 运营商代码
    val operatorCode: String?
        get() {
            try {
                val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                if (null != telephonyManager) {
                    // networkOperator is the numeric MCC plus MNC of the registered network, and
                    // may be empty when not registered.
                    network_operator_code = telephonyManager.networkOperator
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return network_operator_code
        }
}
