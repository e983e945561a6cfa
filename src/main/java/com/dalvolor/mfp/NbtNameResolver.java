/*
 * Resolves a NetBIOS name to an IP address string on a background thread while a timer on the
 * calling thread counts down the timeout. The lookup and the timer share the resolved flag under
 * one lock, so whichever finishes first reports to the listener and the other does nothing. The
 * listener is called at most once, and only when one was given. A failed lookup or a timeout
 * reports an empty string.
 */
package com.dalvolor.mfp;

import android.os.AsyncTask;
import android.os.Handler;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jcifs.netbios.NbtAddress;

/**
 * NBT Name Resolver 非同期処理
 */
public class NbtNameResolver extends AsyncTask<String,Integer,Void> {

    public boolean resolved = false;
    public final Object lock = new Object();
    public NbtResolveListener listener = null;

    // AsyncTaskのオーバーライド
    @Override protected Void doInBackground(String[] params) {
        return resolveHost(params);
    }

    /**
     * NBT名でホスト名検索
     */
    protected Void resolveHost(String... params) {
        NbtAddress nbt = null;
        // This stays empty when the lookup throws or yields no address, so a failure reaches the
        // listener as an empty string rather than null.
        String strAddr = "";

        try {
            nbt = NbtAddress.getByName(params[0]);
            if(nbt != null) {
                InetAddress inetAddress = nbt.getInetAddress();
                if(inetAddress != null) {
                    strAddr = inetAddress.getHostAddress();
                }
            }
        } catch(UnknownHostException e) {
            e.printStackTrace();
        }

        // The check and set happen together under the lock, so a lookup that finishes after the
        // timeout has already fired stays silent, and the reverse holds too.
        synchronized (lock) {
            if(!resolved) {
                resolved = true;
                if (listener != null)
                    listener.onNBTResolved(strAddr);
            }
        }

        return null;
    }

    /**
     * 名前解決、成功・失敗問わず1つの結果が得られたらリスナーをコールする
     * @param name 名前解決したいNBT hostname
     * @param timeout タイムアウト（ミリ秒）
     * @param listener 非同期処理結果のコールバック
     */
    protected void startResolve(String name, int timeout, NbtResolveListener listener) {
        this.listener = listener;

        // タイマーセット
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if(!resolved) {
                        resolved = true;
                        if(NbtNameResolver.this.listener != null)
                            NbtNameResolver.this.listener.onNBTResolved("");
                    }
                }
            }
        }, timeout);

        // 名前解決スタート
        super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
    }

    /**
     * 名前解決
     * @param name 名前解決したいNBT hostname
     * @param timeout タイムアウト（ミリ秒）
     * @param listener 非同期処理結果のコールバック
     */
    public static void resolve(String name, int timeout, NbtResolveListener listener) {
        NbtNameResolver nbtNameResolver = new NbtNameResolver();
        nbtNameResolver.startResolve(name, timeout, listener);
    }

}
