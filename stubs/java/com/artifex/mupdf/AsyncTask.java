// Stand-in for the PDF viewer's copy of android.os.AsyncTask (MuPDF's com.artifex.mupdf.AsyncTask,
// not served): it hands the work on to android.os.AsyncTask.
package com.artifex.mupdf;

public abstract class AsyncTask<Params, Progress, Result> {

    private final android.os.AsyncTask<Params, Progress, Result> task = new android.os.AsyncTask<Params, Progress, Result>() {
        @Override
        protected Result doInBackground(Params... params) {
            return AsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncTask.this.onPostExecute(result);
        }
    };

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    /**
     * This is always false here: the stub has no cancel(), unlike AsyncTask.
     */
    public final boolean isCancelled() {
        return task.isCancelled();
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        task.execute(params);
        return this;
    }
}
