/*
 * Callback for an async task, with one method for its data and one for failure.
 */
package com.welrinix.ifterminal;

public interface AsyncTaskCompleteListener<T>
{
	void finishedWithData(T data);

	void failedWithError(HttpRequestTaskResult result, Exception e);
}
