/*
 * Serves a pushed byte stream to HTTP clients on the loopback interface. The constructor binds
 * port 12300, or any free port if that fails, and starts run on its own thread. run accepts
 * connections and hands each one to a pool of at most five threads. handle reads the GET line,
 * writes a 200 header, then streams buffers from the shared BufferQueue through its own Reader
 * until end of stream, abort, or the client closes. Producers call put and then putEOS; stop
 * closes the server socket and aborts the queue only if EOS never came. BufferQueue bounds memory
 * by dropping its oldest buffers.
 */
package com.melsatra.arplayer;

import android.text.TextUtils;

import com.melsatra.nativeutils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LiveHttpSource implements Runnable {

    private static final String TAG = "LiveHttpSource";
    private ServerSocket mServerSocket;
    private int mPort = -1;
    private double mFps = 0.0;
    private String mFormat;
    private BufferQueue mBufferQueue;
    private ThreadPoolExecutor mExecutor;
    /**
     * Changed only while holding this instance's lock; volatile so the log lines read a current
     * value.
     */
    private volatile int mNumClients = 0;
    private volatile int mClientIndex = 0;
    private volatile boolean mIsRunning;

    /**
     * Decides whether stop has to abort readers or can let them drain what is left.
     */
    private boolean mInputEOS;

    public LiveHttpSource() {
        // Port 0 lets the OS pick a free port when 12300 is taken.
        int[] portTries = {12300, 0};
        IOException exception = null;
        for (int port : portTries) {
            try {
                mServerSocket = new ServerSocket(port, 1024, InetAddress.getByName("127.0.0.1"));
                mPort = mServerSocket.getLocalPort();
            } catch (IOException e) {
                exception = e;
                continue;
            }
            break;
        }
        // mPort stays -1 only when both binds failed.
        if (mPort == -1) {
            throw new RuntimeException("Failed create server socket: " + exception);
        }
        mBufferQueue = new BufferQueue();
        // A SynchronousQueue holds nothing, so once five handlers are busy a new client is
        // rejected instead of queued. The keep-alive of 0 ends extra threads as soon as they are
        // idle.
        mExecutor = new ThreadPoolExecutor(
                1,
                5,
                0L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
        mIsRunning = true;
        new Thread(this).start();
    }

    /**
     * An empty route, such as from "GET / HTTP/1.0", yields null, and that is what ends up in the
     * Content-Type header.
     */
    private String detectMimeType(String resource) {
        if (TextUtils.isEmpty(resource)) {
            return null;
        }
        if (resource.endsWith(".html")) {
            return "text/html";
        } else if (resource.endsWith(".js")) {
            return "application/javascript";
        } else if (resource.endsWith(".css")) {
            return "text/css";
        } else {
            return "application/octet-stream";
        }
    }

    /**
     * Reads header lines until a blank line or the first GET line, and reads nothing after that.
     * The route is the text after the first '/' up to the next space. Example: "GET /live.ts
     * HTTP/1.1" gives "live.ts". With no GET line, the client gets a 500 response.
     */
    private void handle(Socket socket, int cid) throws IOException {
        String route = null;

        BufferedReader in = null;
        PrintStream out = null;
        try {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String request;
            while (true) {
                request = in.readLine();
                if (TextUtils.isEmpty(request)) {
                    break;
                }
                if (request.startsWith("GET /")) {
                    int start = request.indexOf('/') + 1;
                    int end = request.indexOf(' ', start);
                    route = end < 0 ? request.substring(start) : request.substring(start, end);
                    break;
                }
            }

            out = new PrintStream(socket.getOutputStream());
            if (route == null) {
                writeServerError(out);
                return;
            }
            Log.i(TAG, "route: " + route);

            // Send out the content.
            out.println("HTTP/1.0 200 OK");
            out.println("Content-Type: " + detectMimeType(route));
            out.println();
            out.flush();

            // Each client gets its own Reader starting at the queue head, so a new client first
            // receives every buffer still held, not only new ones.
            BufferQueue.Reader reader = mBufferQueue.obtainReader();
            Buffer buffer;
            while ((buffer = reader.read())  != null) {
                out.write(buffer.buf, buffer.offset, buffer.size);
                out.flush();
                // PrintStream swallows IOExceptions, so checkError is the only sign that the peer
                // has gone.
                if (out.checkError()) {
                    Log.i(TAG, "client " + cid + " output peer closed");
                    break;
                }
            }
            out.flush();
            Log.i(TAG, "end");
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    private void writeServerError(final PrintStream output) {
        // Send out the error response.
        output.println("HTTP/1.0 500 Internal Server Error");
        output.flush();
    }

    @Override
    protected void finalize() throws Throwable {
        if (mIsRunning) {
            stop();
        }
        super.finalize();
    }

    public String getAddress() {
        String address = "private://http://127.0.0.1:" + mPort + "/ live=yes";
        if (mFormat != null) {
            address += " format=" + mFormat;
        }
        if (mFps != 0.0) {
            address += " fps=" + mFps;
        }
        return address;
    }

    /**
     * The caller's array is held by reference, so it must not be rewritten while readers may still
     * be sending it.
     */
    public void put(byte[] buf, int offset, int size) {
        Buffer buffer = new Buffer();
        buffer.buf = buf;
        buffer.offset = offset;
        buffer.size = size;
        mBufferQueue.put(buffer);
    }

    public void putEOS() {
        mInputEOS = true;
        mBufferQueue.putEOS();
    }

    @Override
    public void run() {
        try {
            while (mIsRunning) {
                // accept blocks until a client arrives. stop closing the socket makes it throw,
                // and mIsRunning being false then silences the log.
                final Socket socket = mServerSocket.accept();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        int cid;
                        // Locks the outer instance, because the inner Runnable's own lock would
                        // not guard the shared counters.
                        synchronized (LiveHttpSource.this) {
                            cid = ++mClientIndex;
                            ++mNumClients;
                        }
                        Log.i(TAG, "new client: " + cid + ", total: " + mNumClients);
                        try {
                            handle(socket, cid);
                            socket.close();
                        } catch (SocketException ignore) {
                            // Ignored.
                        } catch (IOException e) {
                            Log.e(TAG, "Web server error." + e);
                        }
                        Log.i(TAG, "client " + cid + " end");
                        synchronized (LiveHttpSource.this) {
                            --mNumClients;
                        }
                    }
                };
                try {
                    mExecutor.execute(runnable);
                } catch (RejectedExecutionException e) {
                    Log.w(TAG, "client rejected: " + e);
                    try {
                        socket.close();
                    } catch (IOException ignore) {
                        // Ignored.
                    }
                }
            }
        } catch (IOException e) {
            if (mIsRunning) {
                Log.e(TAG, "accept error: " + e);
                e.printStackTrace();
            }
        }
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public void setFps(double fps) {
        mFps = fps;
    }

    public void stop() {
        // After EOS, readers are left to drain what remains and end normally; without EOS they are
        // woken by the abort.
        if (!mInputEOS) {
            Log.w(TAG, "stopping live http source, input not notified eos");
            mBufferQueue.abort();
        }
        try {
            mIsRunning = false;
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing the server socket." + e);
        }
        // shutdown does not interrupt running handlers; they end when their reader returns null or
        // the client disconnects.
        mExecutor.shutdown();
    }

    private static class Buffer {
        byte[] buf;
        int offset;
        int size;
    }

    private static class BufferQueue {
        /**
         * An item dropped from the front is marked removed and has its links set to null, so
         * readers still holding it can tell.
         */
        static class BufferItem {
            Buffer buffer;
            BufferItem prev;
            BufferItem next;
            boolean removed;

            /**
             * A sentinel that points to itself means the queue is empty.
             */
            static BufferItem head() {
                BufferItem item = new BufferItem();
                item.next = item.prev = item;
                return item;
            }
        }

        private BufferItem mQueueHead;

        private int mMaxSize;
        private int mNumBytes;

        BufferQueue() {
            mQueueHead = BufferItem.head();
            // 2 MiB (2,097,152 bytes), counted by Buffer.size rather than by array length.
            mMaxSize = 2 * 1024 * 1024;
            mNumBytes = 0;
        }
        
        BufferQueue(int maxSize) {
            mQueueHead = BufferItem.head();
            mMaxSize = maxSize;
            mNumBytes = 0;
        }

        private void addLast(Buffer buffer) {
            BufferItem item = new BufferItem();
            // addLast
            mQueueHead.prev.next = item;
            item.buffer = buffer;
            item.next = mQueueHead;
            item.prev = mQueueHead.prev;
            mQueueHead.prev = item;
        }

        /**
         * Returns null when empty and leaves the removed item's own links as they are; put clears
         * them.
         */
        private BufferItem removeFirst() {
            BufferItem item;
            if (mQueueHead.next == mQueueHead) {
                item = null;
            } else {
                item = mQueueHead.next;
                // remove first
                mQueueHead.next = item.next;
                item.next.prev = mQueueHead;
            }
            return item;
        }

        private boolean mAbort;
        
        synchronized void abort() {
            mAbort = true;
            notifyAll();
        }

        @Override
        protected void finalize() throws Throwable {
            abort();
            super.finalize();
        }

        /**
         * Returns the item after prev, waiting while there is none. If prev or its successor was
         * dropped, the read restarts at the oldest held item, skipping whatever was lost. Returns
         * null on abort even when data remains, or at EOS once nothing follows prev.
         */
        synchronized BufferItem get(BufferItem prev) {
            if (prev.next == null || (prev.next != mQueueHead && prev.next.removed)) {
                prev = mQueueHead;
                Log.i(TAG, "read too slow");
            }

            // Looping guards against spurious wakeups; put, putEOS and abort each call notifyAll.
            while (prev.next == mQueueHead && !mEOS && !mAbort) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            BufferItem item;
            if (mAbort) {
                item = null;
                Log.i(TAG, "Buffer queue aborted");
            } else if (prev.next == mQueueHead) {
                item = null;
            } else {
                item = prev.next;
            }
            return item;
        }

        private boolean mEOS;
        
        Reader obtainReader() {
            return new Reader();
        }

        /**
         * Evicts the oldest items until the new buffer fits. Example: with 1.5 MiB held and a 1
         * MiB put, it evicts until at most 1 MiB is held. A buffer larger than the limit empties
         * the queue and is still added, so mNumBytes can exceed mMaxSize.
         */
        synchronized void put(Buffer buffer) {
            while (mNumBytes + buffer.size > mMaxSize) {
                BufferItem removed = removeFirst();
                if (removed != null) {
                    removed.removed = true;
                    removed.next = null;
                    removed.prev = null;
                    mNumBytes -= removed.buffer.size;
                } else {
                    break;
                }
            }

            addLast(buffer);
            mNumBytes += buffer.size;

            // Wakes every reader blocked in get.
            notifyAll();
        }

        synchronized void putEOS() {
            mEOS = true;
            notifyAll();
        }

        /**
         * mCur is the item last returned. The class is non-static, so it reads through the
         * enclosing queue and its lock.
         */
        private class Reader {
            private boolean mEnd;
            private BufferItem mCur;
            Reader() {
                mCur = mQueueHead;
            }

            /**
             * Once null has been returned, mEnd keeps every later call returning null without
             * blocking.
             */
            Buffer read() {
                if (!mEnd) {
                    if (mCur.next == null) {    // dropped
                        mCur = mQueueHead;
                    }
                    // May block until a producer adds data, EOS arrives or the queue is aborted.
                    mCur = get(mCur);
                    if (mCur == null) {
                        mEnd = true;
                    } else {
                        return mCur.buffer;
                    }
                }
                return null;
            }
        }
    }
}
