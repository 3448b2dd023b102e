/*
 * Stateless function that ignores its input and always returns true.
 */
package com.dc.angry.plugin_log.log.logger

import com.dc.angry.base.arch.func.Func1

internal object AlwaysTrueFunc : Func1<Void?, Boolean> {
    override fun call(p: Void?): Boolean {
        return true
    }
}
