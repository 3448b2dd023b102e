/*
 * Shapes every error that leaves the gateway layer. mapToGatewayException chooses a GatewayEx
 * factory by the error's type, and asGatewayRespondError builds one from the gateway's answer
 * headers. The remaining methods turn errors into log text. formatErrorMessage is the shared
 * one-line form used by the mapper, the error-chain printer and the connect log, so changing it
 * changes what both callers and logs see.
 */
package com.dc.angry.abstraction.gateway.manager;

import android.util.Log;

import com.dc.angry.abstraction.abs.exception.AbsBusinessCodeException;
import com.dc.angry.abstraction.gateway.exception.GatewayConnectException;
import com.dc.angry.abstraction.gateway.exception.NetworkUnavailableException;
import com.dc.angry.abstraction.gateway.exception.RetryFailedException;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.api.gateway.IBaseGatewayService.GatewayEx;
import com.dc.angry.api.gateway.IBaseGatewayService.GatewayExFactory;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.utils.common.ConvertUtils;

import java.util.List;
import java.util.Map;

/**
 * Maps the engine's errors to the GatewayEx the callers of a gateway get: connect errors to
 * 904002, transport and retry-queue errors to 904003, a gateway's failed answer to 904004, other
 * SDK errors to 904005 and anything else to 904999. The engine's code becomes the sub code.
 */
public class GatewayErrorMapperManager {

    public static Throwable mapToGatewayException(Throwable e) {
        // Errors already mapped pass through unchanged, so mapping twice has no further effect.
        if (e instanceof GatewayEx) {
            return e;
        }
        GatewayExFactory factory;
        if (e instanceof GatewayConnectException) {
            factory = GatewayExFactory.GATEWAY_CONNECT_FAILED;
        } else if (e instanceof NetworkUnavailableException || e instanceof RetryFailedException) {
            factory = GatewayExFactory.GATEWAY_REQUEST_FAILED;
        } else if (e instanceof AbsBusinessCodeException || e instanceof DcEx) {
            factory = GatewayExFactory.GATEWAY_SDK_ERROR;
        } else {
            // With no business code to carry, only the error itself goes into the unknown
            // GatewayEx.
            return GatewayExFactory.GATEWAY_UNKNOWN.create(e);
        }
        // Reached only for AbsBusinessCodeException or DcEx, so the DcEx cast cannot fail.
        // Example: a SocketException with the tcp-disconnect sub code becomes a request-failed
        // GatewayEx with that sub code and the message SocketException(code): message.
        Integer subCode = e instanceof AbsBusinessCodeException ? ((AbsBusinessCodeException) e).getCode() : ((DcEx) e).getCode();
        return factory.create(e, subCode, formatErrorMessage(e));
    }

    /**
     * The gateway answered with a Gw-Code other than 1: that code and Gw-Info are the sub code and
     * sub message.
     */
    public static RuntimeException asGatewayRespondError(Map<String, String> header) {
        // Header names are matched without regard to case, so gw-code is found as well as Gw-Code.
        String code = GatewayAuxiliaryFunction.INSTANCE.readValueFromMapIgnoreCase(header, "Gw-Code");
        String info = GatewayAuxiliaryFunction.INSTANCE.readValueFromMapIgnoreCase(header, "Gw-Info");
        return GatewayExFactory.GATEWAY_RESPOND_ERROR.create(null, ConvertUtils.s2i(code), info);
    }

    public static String formatErrorMessage(Throwable e) {
        if (e == null) return "null";
        if (e instanceof AbsBusinessCodeException) {
            // Example: a GatewayConnectException with code 5 and message timeout gives
            // GatewayConnectException(5): timeout.
            return e.getClass().getSimpleName() + "(" + ((AbsBusinessCodeException) e).getCode() + "): " + e.getMessage();
        }
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /**
     * Adds the error and the errors it carries as suppressed.
     */
    public static void fillWithSuppressedErrors(List<Throwable> errors, Throwable error) {
        // Only one level of suppressed errors is taken; errors suppressed inside those are not
        // collected.
        if (error == null) return;
        errors.add(error);
        if (error instanceof AbsBusinessCodeException) {
            for (Throwable suppressed : ((AbsBusinessCodeException) error).takeSuppressedErrors()) {
                if (suppressed != null) errors.add(suppressed);
            }
        }
    }

    public static void printErrorChain(Throwable error) {
        StringBuilder chain = new StringBuilder("gateway error chain:");
        // Follows the cause chain and lists each error's suppressed errors indented beneath it.
        for (Throwable e = error; e != null; e = e.getCause()) {
            chain.append("\n  ").append(formatErrorMessage(e));
            for (Throwable suppressed : e.getSuppressed()) {
                chain.append("\n    suppressed ").append(formatErrorMessage(suppressed));
            }
            // Stops at an error that is its own cause.
            if (e.getCause() == e) break;
        }
        AKLogger.warn(chain.toString());
        // The full stack trace goes to Logcat at debug level, apart from the summary.
        Log.d("Angry", Log.getStackTraceString(error));
    }
}
