// Stand-in for the real-name SDK's init parameters (see UnionFcmSDK).
package com.m3839.sdk.single;

/**
 * Holds the game id and orientation that a Builder sets before build.
 */
public final class UnionFcmParam {
    public final String gameId;
    public final int orientation;

    private UnionFcmParam(Builder b) { gameId = b.gameId; orientation = b.orientation; }

    public static final class Builder {
        private String gameId;
        private int orientation;

        public Builder setGameId(String id) { gameId = id; return this; }
        public Builder setOrientation(int o) { orientation = o; return this; }
        public UnionFcmParam build() { return new UnionFcmParam(this); }
    }
}
