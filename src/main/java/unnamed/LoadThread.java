/*
 * Runs one background job chosen by the static phase. start() sets the phase and the job's inputs,
 * then starts a new thread on the single shared instance. Phase 0 checks demo expiry and loads all
 * resources, and phase 2 loads game resources. Phases 4 to 6 compute a battle result into a
 * pending field, then clear Battle.worker.
 */
package unnamed;

import com.ixvovio.game.GameMIDletMono2;

public final class LoadThread implements Runnable {
	public static LoadThread instance = new LoadThread();
	
	// Which job the worker thread runs.
	public static int phase;
	
	public static int counter;
	
	public static int delay;
	
	public static int slot;
	
	public final void run() {
		switch (phase) {
			case 0:
				// The demo count is incremented only in demo mode, and the demo expires only when
				// demoTime is positive and the count exceeds it.
				if (GameMIDletMono2.demoMode && GameState.incrementDemoCount() > GameMIDletMono2.demoTime && GameMIDletMono2.demoTime > 0) {
					GameMIDletMono2.demoExpired = true;
				}
				ResourceCache.loadAllWithReport();
				return;
			case 2:
				GameState.loadResources();
				return;
			case 4:
				Battle.pendingAction = Battle.decideOrder((byte)slot, 1, 0, 0);
				Battle.worker = null;
				return;
			case 5:
				Battle.updateStat((byte)slot, 19, Battle.getValueFor((byte)slot, (byte)slot, false));
				if (Battle.isBalanced((byte)slot)) {
					BattleField.pendingAction = 1;
				}
				else {
					BattleField.pendingAction = 0;
				}
				Battle.worker = null;
				return;
			case 6:
				Battle.updateStat((byte)slot, 19, Battle.getValueFor((byte)slot, (byte)slot, false));
				if (Battle.evaluateMove((byte)slot, TurnController.buffer[0], TurnController.threshold) == 0) {
					TurnController.pending = 1;
				}
				else {
					TurnController.pending = 0;
				}
				Battle.worker = null;
				return;
			default:
				counter = delay;
				return;
		}
	}
	
	// Starts a worker thread for the given phase; phases 4 to 6 first snapshot the battle data.
	public static final void start(int job, int unit, int index) {
		phase = job;
		counter = 0;
		Thread thread = new Thread(instance);
		// Jobs 4 to 6 fall through to default and leave delay unchanged; job 0 sets it to 1000 and
		// job 2 to 90.
		switch (job) {
			case 4:
			case 5:
			case 6:
				Battle.worker = thread;
				slot = unit;
				
				for (byte i = 0; i < GameState.playerCountField; ++i) {
					Battle.timers[i] = (short)Battle.getStat(i, 17);
				}
				Battle.worker = thread;
				
				for (byte i = 0; i < 40; ++i) {
					if (BuildingData.categoryOf(i) == 5) {
						Battle.buffer[i] = (byte)BuildingData.readSlot(i, 5);
					}
				}
			default:
				break;
			case 0:
			case 2:
				delay = job == 0 ? 1000 : 90;
		}
		// The thread starts only after phase, slot and the snapshots are written, because run()
		// reads them.
		thread.start();
	}
	
}
