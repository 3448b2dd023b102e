/*
 * Called from NClient's read thread when reading fails while the link is still open.
 */
package com.dc.angry.sdk_client.callback

import com.dc.angry.sdk_client.client.INClient

/**
 * Gets an error that broke the client's link without a request to report it to.
 */
interface IUnknownErrorHandler {
    fun error(client: INClient, e: Throwable)
}
