/*
 * Groups the callback interfaces that callers implement to be told how an operation ended. Most
 * pair an onAccept method that receives a String result with an onReject method that receives a
 * String reason.
 */
package com.dalvolor.smb.smb.callback;

public interface Callbacks {

    interface DownloadCallback{
        /**
         * Download is the only callback that also reports a cancellation separately from a
         * rejection.
         */
        void onCancel(String message);
        void onAccept(String filename);
        void onReject(String reason);
    }

    interface SearchCallback{
        /**
         * Search reports failures as an int code rather than a text message, and passes all
         * results in one String.
         */
        void onError(int code);
        void onResult(String results);
    }

    interface UploadCallback{
        void onAccept(String result);
        void onReject(String reason);
    }

    interface AccountsCallback{
        void onAccept(String path);
        void onReject(String error);
    }

    interface UpdateAccountCallback{
        void onAccept(String path);
        void onReject(String error);
    }

    interface DownloadTempCallback{
        void onAccept(String path);
        void onReject(String error);
    }

    interface DeleteAccountCallback{
        void onAccept(String path);
        void onReject(String error);
    }

    interface ConnectCallback{
        void onAccept(String path);
        void onReject(String error);
    }

    interface DeleteCallback{
        void onAccept(String path);
        void onReject(String error);
    }
}
