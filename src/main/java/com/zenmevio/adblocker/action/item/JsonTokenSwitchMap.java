/*
 * Holds two lookup tables that map a JsonToken's ordinal to a small case number, letting a switch
 * tell VALUE_TRUE (case 1) and VALUE_FALSE (case 2) apart from every other token.
 */
package com.zenmevio.adblocker.action.item;

import com.fasterxml.jackson.core.JsonToken;

/**
 * Ordinal lookup tables for {@code switch} statements on {@link JsonToken}.
 */
public final class JsonTokenSwitchMap {
    /**
     * Sized to all JsonToken constants; any token not set below keeps the default 0, which matches
     * no case.
     */
    public static final int[] $SwitchMap$com$fasterxml$jackson$core$JsonToken = new int[JsonToken.values().length];
    public static final int[] $SwitchMap$com$fasterxml$jackson$core$JsonToken$;

    static {
        $SwitchMap$com$fasterxml$jackson$core$JsonToken[JsonToken.VALUE_TRUE.ordinal()] = 1;
        $SwitchMap$com$fasterxml$jackson$core$JsonToken[JsonToken.VALUE_FALSE.ordinal()] = 2;
        // The second table is filled the same way, so both give identical results for every token.
        $SwitchMap$com$fasterxml$jackson$core$JsonToken$ = new int[JsonToken.values().length];
        $SwitchMap$com$fasterxml$jackson$core$JsonToken$[JsonToken.VALUE_TRUE.ordinal()] = 1;
        $SwitchMap$com$fasterxml$jackson$core$JsonToken$[JsonToken.VALUE_FALSE.ordinal()] = 2;
    }
}
