package com.jallebex.patient.tasks;

import android.os.AsyncTask;

/**
 * 所有后台任务的基类：doInBackground 在线程池中执行，onPostExecute 回到主线程。
 * 调用方式：executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR, ...)。
 */
public abstract class AbstractTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

}
