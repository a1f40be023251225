/*
 * Hosts one WaveView that is created in onCreate and placed in the inflated layout, and keeps a
 * static reference to the most recently created fragment. On each resume it stops WaveView's
 * static thread, waits for it with join, and attaches the view again. onDestroy only asks that
 * thread to stop and does not wait for it.
 */
package com.naver.android.ncleaner.ui.memory;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;

public class MemoryFragment extends Fragment {

    private ViewGroup viewGroup;
    private WaveView waveView;
    public static MemoryFragment memoryFragment;

    public MemoryFragment() {
    }

    public static MemoryFragment newInstance() {
        MemoryFragment fragmentMain = new MemoryFragment();
        Bundle args = new Bundle();
        fragmentMain.setArguments(args);
        return fragmentMain;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance with NCleaner.context and reused each time
        // onCreateView rebuilds the layout.
        waveView = new WaveView(NCleaner.context);
        memoryFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewGroup = (ViewGroup) inflater.inflate(R.layout.activity_wave, container, false);
        // The WaveView outlives a destroyed view, so it may still sit in the old container.
        if (waveView.getParent() != null)
            ((ViewGroup) waveView.getParent()).removeView(waveView);
        viewGroup.addView(waveView);
        return viewGroup;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onResumeProc() {
        try {
            // The thread is a static field on WaveView, so it is checked for null and liveness
            // before being stopped.
            if (WaveView.mThread != null && WaveView.mThread.isAlive()) {
                WaveView.mThread.setRunning(false);
                WaveView.mThread.join();
            }
        } catch (InterruptedException e) {

        }
        // Clearing the container first means the same WaveView is never added twice to this
        // parent.
        viewGroup.removeAllViews();
        viewGroup.addView(waveView);
    }

    @Override
    public void onResume() {
        onResumeProc();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if( WaveView.mThread != null ) {
            WaveView.mThread.setRunning(false);
        }
        super.onDestroy();
    }
}
