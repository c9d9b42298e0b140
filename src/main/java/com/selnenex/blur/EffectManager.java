/*
 * Runs submitted effect tasks on a single worker thread, with room for one more task to wait in
 * the queue. If a task arrives while one runs and one waits, the rejection handler clears the
 * queue. Both the waiting task and the new one are then dropped, and only the running task
 * finishes. Callers pass work in through executeEffect, and the getters expose the executor and
 * queue themselves.
 */
package com.selnenex.blur;

import android.content.Context;

import com.selnenex.utils.SelnenexAndroidUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EffectManager {
	private static final String TAG = EffectManager.class.getSimpleName();

	ThreadPoolExecutor mEffectPoolExecutor;
	BlockingQueue<Runnable> mBlockingQueue;
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE_TIME = 5;
    
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    
    public EffectManager(Context ctx){
    	// With a capacity of one, at most one task can wait behind the running one.
    	mBlockingQueue = new ArrayBlockingQueue<Runnable>(1);
		mEffectPoolExecutor =
                new ThreadPoolExecutor(
                		CORE_POOL_SIZE,     	   // Initial pool size
                		MAXIMUM_POOL_SIZE,         // Max pool size
                		KEEP_ALIVE_TIME,
                        KEEP_ALIVE_TIME_UNIT,
                        mBlockingQueue,
                        mRejectedExecutionHandler);
    }

	/**
	 * Instance field initializers run before the constructor body, so this handler is already set
	 * when the constructor builds the executor.
	 */
	private RejectedExecutionHandler mRejectedExecutionHandler = new RejectedExecutionHandler() {
		
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			SelnenexAndroidUtils.LOGD(TAG, r.toString() +"is Rejected : Current TaskCount Clear Que"+executor.getQueue().size());
			BlockingQueue<Runnable> blockingQueue = executor.getQueue();
			if(blockingQueue != null){
				blockingQueue.clear();	
			}
		}
	};
	
	public void executeEffect(Runnable effect) {
		// A null task or a null executor is ignored without any message.
		if(mEffectPoolExecutor != null && effect != null){
			try{
			mEffectPoolExecutor.execute(effect);
			} catch(RejectedExecutionException ex){
				SelnenexAndroidUtils.LOGD(TAG, "Exception : "+ex.getMessage());
			}
		}
	}

	public ThreadPoolExecutor getmEffectPoolExecutor() {
		return mEffectPoolExecutor;
	}

	public BlockingQueue<Runnable> getmBlockingQueue() {
		return mBlockingQueue;
	}

}
