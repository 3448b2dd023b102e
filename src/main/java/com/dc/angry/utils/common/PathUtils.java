/*
 * Joins a service path and an http path into one route.
 */
package com.dc.angry.utils.common;

/**
 * Paths of requests.
 */
public class PathUtils {

    /**
     * The service path and the http path joined by one '/': ("devicepush", "/device_push") gives
     * "devicepush/device_push".
     */
    public static String formatHttpRoute(String servicePath, String httpPath) {
        // Trailing slashes of the service and leading slashes of the path are dropped, so "a/" and
        // "/b" give "a/b".
        String service = servicePath == null ? "" : servicePath.replaceAll("/+$", "");
        String path = httpPath == null ? "" : httpPath.replaceAll("^/+", "");
        // A null or empty part adds no slash.
        if (service.isEmpty()) return path;
        if (path.isEmpty()) return service;
        return service + "/" + path;
    }
}
