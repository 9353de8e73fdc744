/*
 * Wraps one stored item and adds an enabled state and a label, both supplied by subclasses.
 * describe returns the wrapped item's own label, which can differ from getLabel.
 */
package com.zenmevio.adblocker.utils.model;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.Serializable;

public abstract class ItemHolder<T extends StorableItem> implements Serializable {
    private final T item;

    public abstract String getLabel(Context context);

    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean enabled);

    protected ItemHolder(T item) {
        this.item = item;
    }

    public final T getItem() {
        return this.item;
    }

    public String describe(Context context) {
        return this.item.getLabel(context);
    }

    public abstract boolean writeJson(JsonGenerator jsonGenerator);
}
