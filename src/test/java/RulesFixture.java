import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * For the rule tests: starts the game, parks its frame loop on the language menu so nothing else
 * touches DCHead's static state, and reads or writes the saved record field by field in
 * DCHead.saveState order (booleans as 0 or 1).
 */
public class RulesFixture {
	static final int BASE_DAY = 0, DAY = 1, MAX_UNLOCKED = 2, TOTAL = 3, TOP = 146, COUNT = 160;
	static Gate gate;

	// state, then the three best scores
	static int item(int i) {
		return 4 + 4 * i;
	}

	// day, average, runs
	static int graph(int i) {
		return 52 + 3 * i;
	}

	// gauge, yesterday's pick, forced pick
	static int slot(int k) {
		return 151 + 3 * k;
	}

	static boolean isBoolean(int f) {
		return f >= 127 && f <= 145 && f != 141 && f != 143;
	}

	// The loop thread waits inside menu.tick; the test thread passes through and leaves its ms.
	static class Gate extends MenuPanel {
		Thread tester = Thread.currentThread();
		boolean parked;
		int ms = -1;

		public int[] tick(int ms) {
			if (Thread.currentThread() == tester) this.ms = ms;
			else synchronized (this) {
				parked = true;
				notifyAll();
				try {
					for (;;)
						wait();
				}
				catch (InterruptedException ex) {}
			}
			return null;
		}
	}

	static void start() throws Exception {
		DCHead c = GameHarness.start();
		long end = System.currentTimeMillis() + 20000;
		while (c.menu == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		gate = new Gate();
		gate.setup(0, 1, 176, 176, 0, 8);
		c.menu = gate;
		synchronized (gate) {
			while (!gate.parked && System.currentTimeMillis() < end)
				gate.wait(100);
		}
		if (!gate.parked) throw new IllegalStateException("the frame loop never reached the language menu");
	}

	static int[] record() throws Exception {
		return GameHarness.saved();
	}

	// the first fields of f only
	static void save(int[] f, int fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < fields; i++)
			if (isBoolean(i)) out.writeBoolean(f[i] != 0);
			else out.writeInt(f[i]);
		Engine.saveRecord("SumeaHeadFull", bytes.toByteArray());
	}

	// day 1: items 0-2 unlocked and picked, nothing played, no pick remembered or forced
	static int[] firstDay() {
		int[] f = new int[COUNT];
		f[DAY] = 1;
		f[MAX_UNLOCKED] = 2;
		for (int i = 0; i < 3; i++)
			f[item(i)] = 3;
		for (int i = 0; i < 24; i++)
			f[graph(i) + 2] = 4;
		f[graph(24)] = 1;
		for (int k = 0; k < 3; k++) {
			f[slot(k)] = 10000;
			f[slot(k) + 1] = -1;
			f[slot(k) + 2] = -1;
		}
		f[143] = -1; // savedSlot
		return f;
	}
}
