/*
 * Both migrations run as tasks that complete with no value. MigrateDataException pairs a cause
 * with an Integer code and a user message, exposed through IBusinessCodeException.
 */
package com.dc.angry.api.service.helper;

import com.dc.angry.base.ex.IBusinessCodeException;
import com.dc.angry.base.task.ITask;

/**
 * Moves the data an older SDK left on the device into this one's stores.
 */
public interface IMigrateDataHelper {
    ITask<Void> migrateCache(String cacheKey, boolean isChannel);

    ITask<Void> migrateBaisicInfo();

    /**
     * The user message also serves as the exception message, so getMessage and getUserMessage
     * return the same text; code is an Integer and may be null.
     */
    class MigrateDataException extends RuntimeException implements IBusinessCodeException {
        private final Integer code;
        private final String userMessage;

        public MigrateDataException(Integer code, String userMessage, Throwable cause) {
            super(userMessage, cause);
            this.code = code;
            this.userMessage = userMessage;
        }

        @Override
        public Integer getCode() {
            return code;
        }

        @Override
        public String getUserMessage() {
            return userMessage;
        }
    }
}
