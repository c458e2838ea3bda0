// Stands in for the wilda library's AbsAsyncController: a background job bound to an attachable object (activity, view).
package com.wildfuse.wilda.controller;

import com.wildfuse.wilda.network.RequestException;

/**
 * Run by {@link AsyncManager}: onPreExecute on the calling thread, doInBackground on a worker
 * thread, then on the main thread onBackgroundJobComplete or onFailure, and onPostExecute. While
 * detached the outcome is kept and delivered on the next attach.
 */
public abstract class AbsAsyncController<AttachableClass, Params, ReturnType> {

    protected AttachableClass mContext;

    private boolean mDetached;
    private boolean mPending;
    private ReturnType mResult;
    private RequestException mError;

    public AbsAsyncController(AttachableClass context) {
        mContext = context;
    }

    public void onPreExecute() throws RequestException {
    }

    public abstract ReturnType doInBackground(Params... args) throws RequestException;

    public abstract void onBackgroundJobComplete(ReturnType result);

    public void onFailure(RequestException e) {
    }

    public void onPostExecute() {
    }

    public void attach(AttachableClass context) {
        mContext = context;
        mDetached = false;
        if (mPending) {
            deliver();
        }
    }

    public void detach() {
        mContext = null;
        mDetached = true;
    }

    /**
     * Called on the main thread when the job has ended, with its result or its failure.
     */
    void complete(ReturnType result, RequestException error) {
        mResult = result;
        mError = error;
        mPending = true;
        if (!mDetached) {
            deliver();
        }
    }

    private void deliver() {
        ReturnType result = mResult;
        RequestException error = mError;
        mPending = false;
        mResult = null;
        mError = null;
        if (error != null) {
            onFailure(error);
        } else {
            onBackgroundJobComplete(result);
        }
        onPostExecute();
    }
}
