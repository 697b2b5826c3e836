/*
 * Counts the bytes of a wrapped HTTP entity as it is written out. It slips a filtering stream
 * between the entity and the real output stream, and after each write it calls the listener with
 * the running total.
 */
package com.caltario.howoldiam.util;

import android.app.ProgressDialog;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an entity and reports to its listener how many bytes have been written so far while the
 * entity is streamed.
 */
public class CountingHttpEntity extends HttpEntityWrapper {
    private final ProgressListener listener;

    public CountingHttpEntity(HttpEntity entity, ProgressListener listener) {
        super(entity);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            // Running total for this one writeTo call; a second call starts again from zero.
            private long transferred;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes the whole slice straight to the real stream, because FilterOutputStream's
                // own version would pass it on byte by byte.
                out.write(b, off, len);
                transferred += len;
                listener.transferred(transferred);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                // A single byte adds one to the total before it is reported.
                listener.transferred(++transferred);
            }
        });
    }

    public static abstract class ProgressListener {
        protected final long max;

        public ProgressListener(long max, ProgressDialog pd) {
            this.max = max;
        }

        public abstract void transferred(long transferedBytes);
    }
}
