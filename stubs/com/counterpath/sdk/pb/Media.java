/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk.pb;

public final class Media {
    private Media() {
    }

    public static class MediaStackSettings {
        private int mStreamType;

        public int getStreamType() {
            return mStreamType;
        }

        public void setStreamType(int streamType) {
            mStreamType = streamType;
        }
    }
}
