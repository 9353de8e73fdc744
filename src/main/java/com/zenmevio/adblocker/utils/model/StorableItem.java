/*
 * Base for serializable items that supply a display label and write themselves to a JSON
 * generator.
 */
package com.zenmevio.adblocker.utils.model;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.Serializable;

public abstract class StorableItem implements Serializable {
    public abstract String getLabel(Context context);

    public abstract boolean writeJson(JsonGenerator jsonGenerator);
}
