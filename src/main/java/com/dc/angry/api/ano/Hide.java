package com.dc.angry.api.ano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a member that is not part of the game-facing API.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Hide {
}
