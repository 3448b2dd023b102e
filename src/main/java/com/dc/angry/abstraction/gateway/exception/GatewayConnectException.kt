/*
 * The coded error for each way a gateway connect can fail. Instances are built only through the
 * factory functions, so every one carries a gateway sub code from CONST_ERROR.code_sub.
 * GatewayErrorMapperManager turns any of them into a connect-failed GatewayEx with that sub code,
 * and errors from earlier tries can be attached as suppressed errors.
 */
package com.dc.angry.abstraction.gateway.exception

import com.dc.angry.abstraction.abs.exception.AbsBusinessCodeException
import com.dc.angry.abstraction.abs.exception.IGatewayConnectException
import com.dc.angry.base.global.constants.CONST_ERROR.code_sub

/**
 * Connecting to a gateway failed: the route, the region or every protocol.
 */
class GatewayConnectException private constructor(code: Int, message: String?, cause: Throwable? = null) :
    AbsBusinessCodeException(code, message, cause), IGatewayConnectException {

    companion object {
        fun userNetworkUnreachable(message: String) = GatewayConnectException(code_sub.gateway_user_network_unreachable, message)

        fun failedWhenQueue(message: String) = GatewayConnectException(code_sub.gateway_connection_failed_when_insert_queue, message)

        fun regionNotFound(message: String) = GatewayConnectException(code_sub.gateway_route_region_not_found, message)

        fun serverDataError(message: String) = GatewayConnectException(code_sub.gateway_route_server_data_error, message)

        fun serverDataUnreachable(message: String) = GatewayConnectException(code_sub.gateway_route_server_data_connect_failed, message)

        fun configDataUnreachable(message: String) = GatewayConnectException(code_sub.gateway_route_config_data_connect_failed, message)

        fun configDataError(message: String) = GatewayConnectException(code_sub.gateway_route_data_config_error, message)

        /**
         * The gateway's own code and info go only into the message; the business code stays the
         * fixed respond-failed sub code.
         */
        fun gatewayRespondError(gwCode: Int, gwInfo: String?) =
            GatewayConnectException(code_sub.gateway_route_gateway_respond_failed, "gateway respond Gw-Code: $gwCode, Gw-Info: $gwInfo")

        fun degradeGateway(message: String) = GatewayConnectException(code_sub.gateway_gateway_degrade_protocol_timeout, message)

        /**
         * The only factory that keeps a cause; the message is copied from the cause and may be
         * null.
         */
        fun unknown(cause: Throwable) = GatewayConnectException(code_sub.gateway_connect_gateway_unknown_error, cause.message, cause)
    }
}
