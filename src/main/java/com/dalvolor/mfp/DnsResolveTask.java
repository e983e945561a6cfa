/*
 * Resolves a hostname on AsyncTask's thread pool while a Handler timer races it, and reports
 * exactly one outcome to the listener. Both onPostExecute and the timeout runnable check and set
 * resolved while holding lock, so whichever runs first delivers its result and the other does
 * nothing.
 */
package com.dalvolor.mfp;

import android.os.AsyncTask;
import android.os.Handler;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Task for asynchronous hostname resolving.
 *
 * Call resolve(); the listener receives the address, or an empty address when the timeout elapses first.
 */
public class DnsResolveTask extends AsyncTask<String, Void, Object> {

    /**
     * Set once by whichever of the two reporters wins; after that, neither reports again.
     */
    public boolean resolved = false;

    public final Object lock = new Object();

    public DnsListener listener=null;

    private class DnsResult {
        public String address;
        public String hostname;
    }

    @Override
    protected Object doInBackground(String... params) {
        return resolveHost(params);
    }

    /**
     * Only the first argument is used; an unknown host yields an empty address while the hostname
     * is still returned.
     */
    protected DnsResult resolveHost(String... hostname) {
        String address = "";
        try {
            InetAddress addr = InetAddress.getByName(hostname[0]);
            if (addr != null)
                address = addr.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        DnsResult result = new DnsResult();
        result.address = address;
        result.hostname = hostname[0];
        return result;
    }

    @Override
    protected void onPostExecute(Object value) {
        super.onPostExecute(value);


        synchronized (lock) {
            if (!resolved) {
                resolved = true;
                if (listener != null) {
                    listener.onDNSResolved(((DnsResult) value).address, ((DnsResult) value).hostname);
                }
            }
        }

    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called from a thread with
     * a Looper, such as the main thread; when the timeout fires first, the listener gets an empty
     * address.
     */
    protected void executeWithTimeout(final String hostname, int timeoutInMs, DnsListener dnslistener) {
        listener=dnslistener;
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            if (!resolved) {
                                resolved = true;
                                if (listener != null) {
                                    listener.onDNSResolved("", hostname);
                                }
                            }
                        }
                    }
                },
                timeoutInMs);
        // The thread pool lets several lookups run in parallel instead of queueing on the serial
        // executor.
        super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostname);
    }

    public static void resolve(String hostname, int timeoutInMs, DnsListener listener) {
        DnsResolveTask task=new DnsResolveTask();
        task.executeWithTimeout(hostname,timeoutInMs, listener);

    }
}
