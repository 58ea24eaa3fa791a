/*
 * Drives a list of IFrameAnimation objects from a background thread. start queues an AnimationTask
 * on a one-thread executor, and the task repeatedly computes a progress value in [0, 1] and passes
 * it to applyTransformation, which forwards it to every registered animation. Progress is elapsed
 * wall-clock time over duration or, when set, the value from an AnimationInputListener. Listener
 * callbacks and animation updates run on the executor thread, not on the thread that called start.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Animator {

	public interface AnimationListener {
		public void onAnimationStart(Animator target);
		public void onAnimationEnd(Animator target, boolean animationCanceled);
		public void onAnimationProgress(Animator target, double progress);
	};

	public interface AnimationInputListener {
		public double getInput();
	}

    /**
     * One run of the animation. stop only sets a volatile flag that the loop polls, so a stopped
     * task ends at its next check, not at once.
     */
    class AnimationTask implements Runnable {
    	protected int repeatCount;
    	protected volatile boolean stopped;
    	protected long startTime;
    	protected long delay;

    	public AnimationTask(int repeatCount, long delay) {
    		this.repeatCount = repeatCount;
    		this.delay = delay;
    	}

		@Override
		public void run() {
			try {
				Thread.sleep(delay);

				if (animationListener != null)
					animationListener.onAnimationStart(Animator.this);
				// repeatCount counts passes down to 0 and -1 loops until stopped; 0 or any other
				// negative value skips the loop, but the start and end callbacks still fire.
				while (repeatCount > 0 || repeatCount == -1) {
					if (repeatCount > 0)
						repeatCount--;

					startTime = System.currentTimeMillis();
					if (stopped)
						return;
					while (System.currentTimeMillis() - startTime <= duration) {
						double input;
						if (animationInputListener != null) {
							input = animationInputListener.getInput();
						} else {
							// Wall-clock fraction of the pass: with duration 1000 and 250 ms
							// elapsed the input is 0.25. The clamp below bounds this and any
							// input-listener value to [0, 1].
							input = (System.currentTimeMillis() - startTime) * 1.0f / duration;
						}
						if (input > 1.0)
							input = 1.0;
						if (input < 0.0)
							input = 0.0;

						if (stopped)
							break;

						if (animationListener != null) {
							animationListener.onAnimationProgress(Animator.this, input);
						}

						applyTransformation(input);
						// Waits about one 60 Hz frame between steps, so the inputs advance by
						// timing-dependent amounts rather than fixed steps.
						Thread.sleep(16);
					}

					if (stopped)
						return;
					// Wall-clock runs finish each pass exactly on the end values.
					if (animationInputListener == null) {
						if (animationListener != null)
							animationListener.onAnimationProgress(Animator.this, 1.0);
						applyTransformation(1.0);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// Runs on normal end, stop and interruption alike; the second argument is true
				// only when stop was requested.
				if (animationListener != null)
					animationListener.onAnimationEnd(Animator.this, stopped);
			}
		}

		public void stop() {
			this.stopped = true;
		}
    }

	protected AnimationTask animationTask;
	/**
	 * One worker thread shared by every start call on this Animator, so tasks run one after
	 * another.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	protected long duration;
	protected List<IFrameAnimation> animations = new ArrayList<IFrameAnimation>();
	protected AnimationListener animationListener;
	protected AnimationInputListener animationInputListener;

	public Animator(long duration) {
		this.duration = duration;
	}

	public void addFrameAnimation(IFrameAnimation action) {
		synchronized (animations) {
			animations.add(action);
		}
	}

	/**
	 * Called by the task on the worker thread; the lock makes an add or clear from another thread
	 * wait until every animation has taken the current step.
	 */
	public void applyTransformation(double interpolatedTime) {
		synchronized (animations) {
			for (IFrameAnimation animation : animations)
				animation.update(interpolatedTime);
		}
	}

	public void clearFrameAnimations() {
		synchronized (animations) {
			animations.clear();
		}
	}

	public AnimationListener getAnimationListener() {
		return animationListener;
	}

	public long getDuration() {
		return duration;
	}

	public void setAnimationInputListener(AnimationInputListener animationInputListener) {
		this.animationInputListener = animationInputListener;
	}

	public void setAnimationListener(AnimationListener animationListener) {
		this.animationListener = animationListener;
	}

	public void start() {
		this.start(1);
	}

	public void start(int repeatCount) {
		this.start(repeatCount, 0);
	}

	public void start(int repeatCount, long delay) {
		// Stopping first keeps two tasks from driving the same animations; the new task waits in
		// the executor queue until the old one sees its flag and returns.
		stop();
		animationTask = new AnimationTask(repeatCount, delay);
		executor.execute(animationTask);
	}

	public void stop() {
		if (animationTask != null)
			animationTask.stop();
	}

}
