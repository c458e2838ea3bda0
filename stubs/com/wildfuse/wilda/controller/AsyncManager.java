// Stands in for the wilda library's AsyncManager: runs an AbsAsyncController on an AsyncTask.
package com.wildfuse.wilda.controller;

import android.os.AsyncTask;

import com.wildfuse.wilda.network.RequestException;

public class AsyncManager<Params, ReturnType> {

    private final AbsAsyncController<?, Params, ReturnType> mController;

    public AsyncManager(AbsAsyncController<?, Params, ReturnType> controller) {
        mController = controller;
    }

    /**
     * Runs onPreExecute here; when it fails the failure is reported and the job is not started.
     */
    @SafeVarargs
    public final void execute(Params... params) {
        try {
            mController.onPreExecute();
        } catch (RequestException e) {
            mController.complete(null, e);
            return;
        }
        new Job().execute(params);
    }

    private class Job extends AsyncTask<Params, Void, ReturnType> {

        private RequestException mError;

        @Override
        protected ReturnType doInBackground(Params... params) {
            try {
                return mController.doInBackground(params);
            } catch (RequestException e) {
                mError = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(ReturnType result) {
            mController.complete(result, mError);
        }
    }
}
