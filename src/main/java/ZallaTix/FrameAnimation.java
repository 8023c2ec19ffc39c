/*
 * Drives a looping frame sequence through one Runnable that shows the current frame, reports its
 * index to the optional listener and re-posts itself on the view; the running flag gates every
 * run, and stop also removes the queued run.
 */
package ZallaTix;

import android.widget.ImageView;

/**
 * Shows the frames on the image one after another, looping, frameMillis apart, between start()
 * and stop().
 */
public class FrameAnimation {
    public interface OnFrameListener {
        void onFrame(int index);
    }

    private final ImageView imageView;
    private final int[] frames;
    private final int frameMillis;
    private final OnFrameListener listener;
    private int index;
    private boolean running;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            imageView.setImageResource(frames[index]);
            if (listener != null) {
                listener.onFrame(index);
            }
            // Wraps to 0 after the last frame: with 3 frames, index 2 becomes 0.
            index = (index + 1) % frames.length;
            imageView.postDelayed(this, frameMillis);
        }
    };

    public FrameAnimation(ImageView imageView, int[] frames, int frameMillis, OnFrameListener listener) {
        this.imageView = imageView;
        this.frames = frames;
        this.frameMillis = frameMillis;
        this.listener = listener;
    }

    /**
     * The guard keeps a second start from launching a second posting chain; index is not reset, so
     * a restart continues where stop left off.
     */
    public void start() {
        if (!running) {
            running = true;
            nextFrame.run();
        }
    }

    public void stop() {
        running = false;
        imageView.removeCallbacks(nextFrame);
    }
}
