package com.dalvolor.smb.smb.callback;

/**
 * Each operation interface pairs an accept method with a reject method. The code shown here does
 * not decide which one is called or what text is passed.
 */
public interface Callbacks {

    interface StepCallback{
        void onSkip(String filename);
        void onAccept(String filename);
        void onReject(String reason);
    }

    interface ValueCallback{
        void onIndex(int index);
        void onName(String name);
    }

    interface ActionCallback{
        void onAccept(String result);
        void onReject(String reason);
    }

    interface OpenCallback{
        void onAccept(String path);
        void onReject(String error);
    }

    interface CopyCallback{
        void onAccept(String path);
        void onReject(String error);
    }

    interface CloseCallback{
        void onAccept(String path);
        void onReject(String error);
    }

    interface RenameCallback{
        void onAccept(String path);
        void onReject(String error);
    }

    interface MoveCallback{
        void onAccept(String path);
        void onReject(String error);
    }

    interface DeleteCallback{
        void onAccept(String path);
        void onReject(String error);
    }
}
