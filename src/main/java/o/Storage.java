/*
 * Stores byte arrays in a private SharedPreferences file. Writes go through an Editor that encodes
 * the bytes to Base64 text, and reads decode that text back. Changes made with put or remove take
 * effect only after commit or apply on the same Editor.
 */
package o;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Bytes stored by key in a preferences file (as Base64 text).
 */
public class Storage {

    public static class Editor {

        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor put(String key, byte[] data) {
            // NO_WRAP keeps the text on one line, and decoding with DEFAULT still accepts it.
            editor.putString(key, Base64.encodeToString(data, Base64.NO_WRAP));
            return this;
        }

        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        /**
         * Writes synchronously and reports whether the write succeeded. apply below returns at
         * once and gives no result.
         */
        public boolean commit() {
            return editor.commit();
        }

        public void apply() {
            editor.apply();
        }
    }

    private final SharedPreferences shared;

    public Storage(Context context, String name) {
        this.shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The bytes under the key, or null when none are stored. */
    public byte[] read(String key) {
        String data = shared.getString(key, null);
        // A stored value that is not valid Base64 makes decode throw IllegalArgumentException.
        return data != null ? Base64.decode(data, Base64.DEFAULT) : null;
    }

    public Editor edit() {
        return new Editor(shared.edit());
    }
}
