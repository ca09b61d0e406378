// Stand-in for the Fabric kit loader: there is no service to start, so it only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private final boolean debuggable;
    private final int kits;

    private Fabric(boolean debuggable, int kits) {
        this.debuggable = debuggable;
        this.kits = kits;
    }

    public static void with(Fabric fabric) {
        Log.i("Fabric", "with " + fabric.kits + " kits, debuggable=" + fabric.debuggable);
    }

    public static class Builder {
        private boolean debuggable;
        private int kits;

        public Builder(Context context) {
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Builder kits(Object... kits) {
            // Keeps only the kit count; the real builder keeps the kits for with() to start.
            this.kits = kits.length;
            return this;
        }

        public Fabric build() {
            return new Fabric(debuggable, kits);
        }
    }
}
