package com.seldato.tools;

/**
 * Calls its runnable again and again, one timer tick per call, until disabled.
 */
public class AutoThread extends Thread {

	private final Runnable mTick;
	private volatile boolean mEnabled = true;

	public AutoThread(Runnable tick) {
		this.mTick = tick;
	}

	@Override
	public void run() {
		while (mEnabled) {
			mTick.run();
		}
	}

	public void disableAutoThread() {
		mEnabled = false;
	}
}
