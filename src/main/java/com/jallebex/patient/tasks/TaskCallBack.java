/*
 * Single-method callback that a task invokes with its result.
 */
package com.jallebex.patient.tasks;

/**
 * 异步任务完成后的回调，在主线程调用。
 */
public interface TaskCallBack<T> {

	void callback(T t);
}
