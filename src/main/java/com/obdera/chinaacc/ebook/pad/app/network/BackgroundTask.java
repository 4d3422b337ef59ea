/*
 * Runs doInBackground on a new thread and delivers its result to onPostExecute through a Handler.
 * onPreExecute runs first, on the thread that calls execute.
 */
package com.obdera.chinaacc.ebook.pad.app.network;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
public abstract class BackgroundTask<Params, Result> {

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the task. Tasks
     * must therefore be created on a Looper thread, usually the main thread, and onPostExecute
     * runs there.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message message) {
            Result result = (Result) message.obj;
            onPostExecute(result);
        }
    };

    public abstract void onPreExecute();

    public abstract void onPostExecute(Result result);

    public abstract Result doInBackground(Params params);

    /**
     * Each call starts a fresh Thread, and no cancellation is offered. Calling execute twice runs
     * doInBackground twice, and each run posts its own result.
     */
    @SuppressWarnings("unchecked")
    public void execute(Params params) {
        onPreExecute();
        new Thread() {
            @Override
            public void run() {
                Result result = doInBackground(params);
                // The result travels in Message.obj and is cast back to Result in handleMessage.
                // The what code 888 is never checked on the receiving side.
                handler.sendMessage(handler.obtainMessage(888, result));
            }

        }.start();
    }
}
