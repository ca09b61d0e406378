// Stand-in for ExoMedia's error listener.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {

    boolean onError();
}
