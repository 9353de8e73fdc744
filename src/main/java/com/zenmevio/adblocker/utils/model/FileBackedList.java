/*
 * Holds an in-memory list of item holders backed by one JSON file, and the constructor fills it by
 * calling load. Subclasses parse each item through readItem, and save writes each holder through
 * its own writeJson. The mutators change only memory, so callers must call save to keep their
 * changes.
 */
package com.zenmevio.adblocker.utils.model;

import android.content.Context;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.zenmevio.adblocker.utils.ErrorLogger;
import com.zenmevio.adblocker.utils.JsonFactoryHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

public abstract class FileBackedList<T extends ItemHolder<?>> {
    private final File file;
    private final ArrayList<T> items = new ArrayList<>();

    protected abstract T readItem(JsonParser jsonParser);

    public FileBackedList(Context context, File file) {
        this.file = file;
        load(context);
    }

    public ArrayList<T> getItems() {
        return this.items;
    }

    public T removeAt(int index) {
        return this.items.remove(index);
    }

    public T get(int i) {
        return this.items.get(i);
    }

    public int indexOf(T item) {
        return this.items.indexOf(item);
    }

    public void add(T item) {
        this.items.add(item);
    }

    public void insert(int index, T item) {
        this.items.add(index, item);
    }

    public void set(int index, T item) {
        this.items.set(index, item);
    }

    public boolean load(Context context) {
        this.items.clear();
        // A missing file counts as a successful load of an empty list.
        if (!this.file.exists() || !this.file.isFile()) {
            return true;
        }
        // The file holds an outer array with one inner array per item.
        try (InputStream is = new BufferedInputStream(new FileInputStream(this.file));
             JsonParser parser = JsonFactoryHolder.getFactory().createParser(is)) {
            // Anything other than an outer array fails with the list left empty; this includes an
            // empty file, where no token is read.
            if (parser.nextToken() != JsonToken.START_ARRAY) {
                return false;
            }
            do {
                if (parser.nextToken() == JsonToken.END_ARRAY) {
                    return true;
                }
                if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
                    return false;
                }
                // readItem must leave the inner array's closing bracket unread, because the loop
                // condition consumes it; otherwise load returns false.
                T item = readItem(parser);
                this.items.add(item);
            } while (parser.nextToken() == JsonToken.END_ARRAY);
            // Reached when the token after an item is not its closing bracket; items read so far
            // stay in the list.
            return false;
        } catch (PatternSyntaxException | IOException e) {
            ErrorLogger.log(e);
            // On a read or parse error, items read before it stay in the list and the error
            // message is shown to the user.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }


    public boolean save(Context context) {
        // Opening the stream truncates the file first, so a write that fails partway can leave it
        // incomplete.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(this.file));
             JsonGenerator generator = JsonFactoryHolder.getFactory().createGenerator(os)) {
            generator.writeStartArray();
            for (T item : this.items) {
                // Null entries are skipped, so after a reload the later items sit at lower
                // indices.
                if (item != null) {
                    generator.writeStartArray();
                    item.writeJson(generator);
                    generator.writeEndArray();
                }
            }
            generator.writeEndArray();
            return true;
        } catch (IOException e) {
            ErrorLogger.log(e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
