/*
 * CANCELLED overrides any state, even ENDED or FAILED; only a prior CANCELLED blocks moveTo.
 */
package zennolor.music.classic;

/**
 * Run state of one PlaylistStorage or PlaylistExpander job. A manager sets CANCELLED from the main
 * thread while the job runs on the worker; once CANCELLED, the job keeps that state.
 */
public enum CancelState {
	WAITING, RUNNING, ENDED, FAILED, CANCELLED;
}
