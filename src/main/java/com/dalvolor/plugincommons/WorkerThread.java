package com.dalvolor.plugincommons;

/**
 * 
 * スレッド基底クラス
 *
 */
public class WorkerThread extends Thread {
	private boolean running = false;

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Thread#start()
	 */
	@Override
	public void start() {
		super.start();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// run() only delegates, so subclasses put their work in doWork() rather than overriding
		// run().
		this.doWork();
	}

	/**
	 * スレッド処理
	 */
	protected void doWork() {
	}
}
