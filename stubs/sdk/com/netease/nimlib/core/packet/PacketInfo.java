package com.netease.nimlib.core.packet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the NetEase IM SDK's packet annotation (the SDK's core can't be had here): the
 * command and the service ids a packet class is decoded for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PacketInfo {
    int cmd();

    String[] sids();
}
